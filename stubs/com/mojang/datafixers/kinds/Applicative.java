// Plain stand-in for DataFixerUpper's Applicative, which is not served here.
package com.mojang.datafixers.kinds;

import java.util.function.Function;

public interface Applicative<F extends K1, Mu extends Applicative.Mu> {
    <A, R> App<F, R> map(Function<? super A, ? extends R> function, App<F, A> value);

    interface Mu extends K1 {
    }
}
