/*
 * Declares an empty package-private class with no members or behavior.
 */
package com.syvara.gu;

class Network$1 {
}
