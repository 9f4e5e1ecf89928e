/**
 * Built once by FixedMath's static block; it holds nothing.
 */
final class MathState {
}
