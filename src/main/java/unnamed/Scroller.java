/*
 * Scrolls by dy; Fling stops flinging once this returns false.
 */
package unnamed;

interface Scroller {
    boolean scrollBy(int dy);
}
