// Stand-in for the phone's M3G (JSR 184) IndexBuffer: M3G is the phone's renderer, so this only keeps
// what the game sets; nothing is drawn with it.
package javax.microedition.m3g;

public abstract class IndexBuffer {
}
