/*
 * Holds a context and, when initGrantor is called, stores that context's IconGrantor in a static
 * field and asks it to request a grant.
 */
package ralrotro.webviewsdk.WebviewGrantor;

import android.content.Context;

import com.lanvenor.icongrantor.grantor.IconGrantor;

public class WvGrantorMgr {
    private Context mContext;
    /**
     * Set by initGrantor; being static, it is shared by every instance.
     */
    public static IconGrantor sGrantor;

    public WvGrantorMgr(Context context) {
        this.mContext = context;
    }

    public void initGrantor() {
        sGrantor = IconGrantor.getInstance(this.mContext);
        IconGrantor.getInstance(this.mContext).requestGrant();
    }
}
