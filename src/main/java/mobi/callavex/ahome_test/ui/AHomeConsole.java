/*
 * Shows the start-up console screen and wires each of its buttons to launch another activity: the
 * home screen, the FAQ and change log, and the theme, font and widget downloaders. When
 * DevConfig.ANDROIDIN is set, the layout's alternative logo is swapped in for the default one
 * before the buttons are wired.
 */
package mobi.callavex.ahome_test.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import mobi.callavex.ahome_test.DevConfig;
import mobi.callavex.ahome_test.R;

public class AHomeConsole extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_ahome_console);
        initViews();
    }

    private void initViews() {
        //change logo to androidin if needed
        if (DevConfig.ANDROIDIN){
            // Both logos exist in the layout; the swap only toggles visibility, so no layout
            // change is needed for either setting.
            ImageView ivAndroidIn = (ImageView) findViewById(R.id.iv_androidin);
            ivAndroidIn.setVisibility(View.VISIBLE);
            ImageView ivLogo = (ImageView) findViewById(R.id.iv_logo);
            ivLogo.setVisibility(View.GONE);
        }
        // Every findViewById result here is used without a null check, so each of these ids must
        // exist in activity_ahome_console.
        Button btnStartAHome = (Button) findViewById(R.id.btn_start_ahome);
        btnStartAHome.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AHomeConsole.this, AHome.class);
                startActivity(intent);
                // Finishing removes the console from the back stack, so pressing back in the home
                // screen does not return here; the other buttons leave the console in place
                // underneath.
                finish();
            }
        });
        Button btnAHomeFaqChangeLog = (Button) findViewById(R.id.btn_ahome_faq_and_change_log);
        btnAHomeFaqChangeLog.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The FAQ and the three downloaders open on top of the console, so closing them
                // comes back to this screen.
                Intent intent = new Intent(AHomeConsole.this, AHomeFAQ.class);
                startActivity(intent);
            }
        });
        Button btnThemeDownloader = (Button) findViewById(R.id.btn_theme_downloader);
        btnThemeDownloader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AHomeConsole.this, ThemeDownloader.class);
                startActivity(intent);
            }
        });
        Button btnFontDownloader = (Button) findViewById(R.id.btn_font_downloader);
        btnFontDownloader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AHomeConsole.this, FontDownloader.class);
                startActivity(intent);
            }
        });
        Button btnWidgetDownloader = (Button) findViewById(R.id.btn_widget_downloader);
        btnWidgetDownloader.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(AHomeConsole.this, WidgetDownloader.class);
                startActivity(intent);
            }
        });
    }
}
