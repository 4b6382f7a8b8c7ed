/*
 * Shows one local file named by the "path" intent extra, using a zoomable image view for png, jpg
 * and jpeg files and a SuperFileView for every other type. onCreate reads the extras and then
 * calls init, which wires the back button, sets the title to the file name and makes exactly one
 * of the two viewers visible. When the "from_third_party" flag is set, leaving through the back
 * button or the back key starts MainActivity before finishing. onDestroy tells the SuperFileView
 * to stop displaying.
 */
package com.taltedex.reader;

import android.content.Intent;
import android.graphics.Color;
import android.graphics.PointF;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.ImageViewState;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.taltedex.reader.utils.FileUtils;
import com.taltedex.reader.utils.MyUtils;
import com.taltedex.reader.utils.StringUtil;
import com.taltedex.reader.view.SuperFileView;

import java.io.File;

public class ReadOtherActivity extends AppCompatActivity {

    ImageView back;
    TextView title;

    SuperFileView mSuperFileView;

    SubsamplingScaleImageView bigImg;

    String filePath;

    //来自第三方
    boolean fromThirdParty = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        MyUtils.initWindows(this, Color.parseColor("#08b294"));//initWindows
        setContentView(R.layout.read_other_layout);

        Intent intent = getIntent();
        // A "path" extra is required, because init builds a File from this value and a null path
        // would fail there.
        filePath = intent.getStringExtra("path");
        if (getIntent().hasExtra("from_third_party")) {
            fromThirdParty = getIntent().getBooleanExtra("from_third_party", false);
        }

        init();
    }


    public void init() {
        bigImg = (SubsamplingScaleImageView) findViewById(R.id.iv_big);
        // The custom minimum scale type lets the 0.3 minimum below take effect, so images can
        // shrink to 30% and zoom up to 5x.
        bigImg.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CUSTOM);
        bigImg.setMinScale(0.3f);
        bigImg.setMaxScale(5f);

        mSuperFileView = (SuperFileView) findViewById(R.id.super_file_view);

        this.title = (TextView) findViewById(R.id.tv_title_text);
        back = (ImageView) findViewById(R.id.back);
        back.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                if (fromThirdParty) {
                    Intent intent = new Intent(ReadOtherActivity.this, MainActivity.class);
                    startActivity(intent);
                }

                finish();
            }
        });
        File file = new File(filePath);
        title.setText(file.getName());


        String type = FileUtils.getFileType(filePath);
        // Only the exact strings png, jpg and jpeg from FileUtils.getFileType pick the image
        // viewer; a null, empty or other type goes to SuperFileView.
        if (!StringUtil.isNullOrEmpty(type)
                && (type.equals("png") || type.equals("jpg") || type.equals("jpeg"))) {
            bigImg.setVisibility(View.VISIBLE);
            mSuperFileView.setVisibility(View.GONE);

            // The image opens at scale 1, centred on point (0, 0), with orientation 0.
            bigImg.setImage(ImageSource.uri(filePath), new ImageViewState(1f, new PointF(0, 0), 0));
        } else {
            bigImg.setVisibility(View.GONE);
            mSuperFileView.setVisibility(View.VISIBLE);
            // The listener is registered before show(), and its callback builds a fresh File from
            // the same filePath.
            mSuperFileView.setOnGetFilePathListener(new SuperFileView.OnGetFilePathListener() {
                @Override
                public void onGetFilePath(SuperFileView mSuperFileView) {
                    mSuperFileView.displayFile(new File(filePath));
                }
            });
            mSuperFileView.show();

        }


    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // mSuperFileView is assigned in init, so it is null only if onCreate never reached that
        // point.
        if (mSuperFileView != null) {
            mSuperFileView.onStopDisplay();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        if (keyCode == event.KEYCODE_BACK) {

            // This is the same exit path as the back button: a third-party launch returns through
            // MainActivity instead of just closing.
            if (fromThirdParty) {
                Intent intent = new Intent(ReadOtherActivity.this, MainActivity.class);
                startActivity(intent);
            }

            finish();
        }
        return super.onKeyDown(keyCode, event);
    }


}
