/*
 * Marker interface that adds no methods to those of OCSProxy.
 */
package tw.net.solnovik;

public interface OCSClassProxy extends OCSProxy {
}
