/*
 * An empty marker type that the cheque, report and custom document attribute holders implement.
 */
package by.peltelin.softwarecashdesk.fiscaltoken.cheque;

public interface DocumentAttributes {
}
