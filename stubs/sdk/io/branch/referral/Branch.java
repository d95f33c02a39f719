// Stand-in for the Branch referral SDK: it tracks nothing.
package io.branch.referral;

import android.content.Context;

public class Branch {

    public static Branch getAutoInstance(Context context) {
        return new Branch();
    }
}
