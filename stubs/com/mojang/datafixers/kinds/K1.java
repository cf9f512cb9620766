// Plain stand-in for DataFixerUpper's K1 marker, which is not served here.
package com.mojang.datafixers.kinds;

public interface K1 {
}
