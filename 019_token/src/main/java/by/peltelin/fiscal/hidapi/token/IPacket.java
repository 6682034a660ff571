package by.peltelin.fiscal.hidapi.token;

/**
 * Marker of what an IPacketSender sends.
 */
public interface IPacket {

}
