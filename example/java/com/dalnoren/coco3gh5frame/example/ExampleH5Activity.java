package com.dalnoren.coco3gh5frame.example;

import com.dalnoren.coco3gh5frame.activity.DalnorenH5WebActivity;
import com.dalnoren.coco3gh5frame.data.DataUrl;

/**
 * The example host app: its one activity, as a host app writes it.
 */
public class ExampleH5Activity extends DalnorenH5WebActivity {

    @Override
    public int configStartPic() {
        return android.R.color.holo_blue_dark;
    }

    @Override
    public String configUrl() {
        return DataUrl.BASE_URL;
    }
}
