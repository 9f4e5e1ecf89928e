/*
 * Stand-in for M3G's Fog (JSR 184, which no registry serves): the type Appearance.setFog takes.
 */
package javax.microedition.m3g;

public class Fog {
}
