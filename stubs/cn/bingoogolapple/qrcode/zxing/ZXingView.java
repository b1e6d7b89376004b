/* Stand-in for the QR scanner view (cn.bingoogolapple.qrcode), which can't be had here. The camera is a device: the view keeps its delegate and decodes nothing; a run hands the scanned text to the delegate. */
package cn.bingoogolapple.qrcode.zxing;

import android.content.Context;
import android.util.AttributeSet;

import cn.bingoogolapple.qrcode.core.QRCodeView;

public class ZXingView extends QRCodeView {
    public ZXingView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
