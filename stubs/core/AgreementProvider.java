// Stand-in for the host app's SDK, which is not served anywhere: what the host calls natively to
// show the consent dialog at start and to report its result.
package core;

import android.content.Context;

public interface AgreementProvider {
    void showAgreement(Context context, ResultCallback<Boolean> listener);

    void onAgreeResult(boolean agree);
}
