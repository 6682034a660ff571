/*
 * Declares an empty class with no fields or methods.
 */
package by.peltelin.avlog;

public class LogEvent {
}
