/*
 * Shows a list of forecasts handed over in the starting Intent. onCreate reads the list from
 * KEY_WEATHER_LIST and the instance id from KEY_INSTANCE_ID. When WeatherAdapter is built, it
 * looks up that instance's unit choice once through WeatherDBUtil.isUseCelsius. Each row shows the
 * icon, the date and a temperature line, converted from stored Fahrenheit when Celsius is chosen.
 */
package mobi.callavex.ahome_test.ui.widgets.weather;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import mobi.callavex.ahome_test.R;

public class WeatherForecast extends ListActivity {
	
	private int mInstanceId;
	private List<Weather> mWeathers;

	@SuppressWarnings("unchecked")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		Intent intent = getIntent();
		// Defaults to -1 when the extra is absent; the id is used only to choose the temperature
		// unit.
		mInstanceId = intent.getIntExtra(WeatherView.KEY_INSTANCE_ID, -1);
		mWeathers = (List<Weather>) intent.getSerializableExtra(WeatherView.KEY_WEATHER_LIST);
		if (mWeathers == null) {
			throw new IllegalArgumentException("Weather list can't be null");
		}
		getListView().setAdapter(new WeatherAdapter(this, mWeathers, mInstanceId));
	}
	
	private static final class WeatherAdapter extends BaseAdapter {
		
		private List<Weather> mWeathers;
		private int mInstanceId;
		private LayoutInflater mInflater = null;
		private boolean mUseCelsius;
		
		public WeatherAdapter(Context context, List<Weather> objects, int instanceId) {
			mInstanceId = instanceId;
			mWeathers = objects;
			mInflater = LayoutInflater.from(context);
			// Read once here, so a unit change is not seen until a new adapter is built.
			mUseCelsius = WeatherDBUtil.isUseCelsius(context, mInstanceId);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.list_item_weather, null);
			}
			

			Weather info = (Weather) getItem(position);
			ImageView iv = (ImageView) convertView.findViewById(R.id.iv_weather_icon);
			// iconId indexes WeatherView.WEATHER_ICONS directly, so it must be a valid index into
			// that array.
			iv.setImageResource(WeatherView.WEATHER_ICONS[info.iconId]);
			
			TextView tv = (TextView) convertView.findViewById(R.id.tv_date);
			if (TextUtils.isEmpty(info.dayOfWeek)) {
				tv.setText(info.date);
			} else {
				tv.setText(String.format("%s, %s", info.date, info.dayOfWeek));
			}
			
			tv = (TextView) convertView.findViewById(R.id.tv_condition);
			int low = info.lowTemp;
			int high = info.highTemp;
			// Stored temperatures are Fahrenheit and are converted only for display.
			if (mUseCelsius) {
				low = WeatherUtil.Fah2Cel(low);
				high = WeatherUtil.Fah2Cel(high);
			}
			String metric = mUseCelsius ? "\u2103" : "\u2109";
			// Wind is appended only when both speed and direction are present, as in "32℉ ~ 50℉,
			// Sunny, NW at 10 mph"; otherwise the line ends after the condition.
			if (!TextUtils.isEmpty(info.windSpeed) && !TextUtils.isEmpty(info.windDirection)) {
				tv.setText(String.format("%d%s ~ %d%s, %s, %s at %s mph", low, metric, high, metric,
						info.condition, info.windDirection, info.windSpeed));
			} else {
				tv.setText(String.format("%d%s ~ %d%s, %s", low, metric, high, metric, info.condition));
			}
			return convertView;
		}

		@Override
		public int getCount() {
			return mWeathers.size();
		}

		@Override
		public Object getItem(int position) {
			return mWeathers.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}
		
	}
}
