// Stand-in for the unidentified intro-overlay library's position:
// where the intro layout goes relative to its target view.
package c.b.a.g;

public enum b_2 {
    top,
    bottom
}
