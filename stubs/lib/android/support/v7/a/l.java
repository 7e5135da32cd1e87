// Stand-in for the support library's AppCompat activity (obfuscated name l), handing on to
// android.app.Activity. It only serves as a base class.
package android.support.v7.a;

public class l extends android.app.Activity {
}
