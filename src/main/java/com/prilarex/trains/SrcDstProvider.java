/*
 * Supplies source and destination station codes, plus a click hook for its controller.
 */
package com.prilarex.trains;

public interface SrcDstProvider {
    String getSrcCrs();
    String getDstCrs();

    public interface SrcDstProviderController {
        void onSrcDstProviderClicked();
    }
}
