// Plain stand-in for DataFixerUpper's App, which is not served here.
package com.mojang.datafixers.kinds;

/**
 * A value of type A inside the container kind F.
 */
public interface App<F extends K1, A> {
}
