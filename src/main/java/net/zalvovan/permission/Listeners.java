/*
 * Declares the callback that receives a finished permission request's result.
 */
package net.zalvovan.permission;

public interface Listeners {

    interface OnPermissionListener {
        // 권한 체크 결과
        void onGetResult(Parameters.OnGetResult parameter);
    }

}
