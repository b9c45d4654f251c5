package traffic;

/**
 * Held by GenericTunnelDispatcher.setTrafficMeter; nothing reads it yet.
 */
public class TrafficMeter {
}
