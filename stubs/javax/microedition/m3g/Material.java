/*
 * Stand-in for M3G's Material (JSR 184, which no registry serves): the type Appearance.setMaterial
 * takes.
 */
package javax.microedition.m3g;

public class Material {
}
