/*
 * Numeric helpers: divideByPowerOfTen(12345, 2) gives 123.45; alternatingSign gives +1 for even,
 * -1 for odd.
 */
package com.sydador.biometrics.wsqparse;

class MathUtil {
    final static float divideByPowerOfTen(float value, int exponent) {
        if (exponent != 0) {
            value /= (float) Math.pow(10, exponent);
        }
        return value;
    }

    final static int alternatingSign(int i) {
        return (i & 1) == 0 ? +1 : -1;
    }
}
