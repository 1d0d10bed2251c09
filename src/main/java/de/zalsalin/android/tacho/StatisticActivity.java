package de.zalsalin.android.tacho;

import android.content.res.Configuration;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.ads.AdView;

import de.zalsalin.android.tacho.data.StatisticData;

/**
 * This Activity shows the content of the StatisticData object.
 *
 */
public class StatisticActivity extends TachoActivity {
	
	/**
	 * Each value has a current and a persistent ("p") view, and each of those has a separate unit
	 * view.
	 */
	private TextView tv_avdrspeed, tv_avspeed, tv_maxspeed, tv_cyclometer;
	private TextView tv_avdrspeed_unit, tv_avspeed_unit, tv_maxspeed_unit, tv_cyclometer_unit;
	private TextView tv_pavdrspeed, tv_pavspeed, tv_pmaxspeed, tv_pcyclometer;
	private TextView tv_pavdrspeed_unit, tv_pavspeed_unit, tv_pmaxspeed_unit, tv_pcyclometer_unit;
	

	// ///////////////////////////////////////////////////////////////////////////
	// АККТИВИТЕ иммплементация
	// ///////////////////////////////////////////////////////////////////////////

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.stats);

		tv_avdrspeed = (TextView) findViewById(R.id.tv_stats_avdrspeed);
		tv_avdrspeed_unit = (TextView) findViewById(R.id.tv_stats_avdrspeed_unit);
		tv_avspeed = (TextView) findViewById(R.id.tv_stats_avspeed);
		tv_avspeed_unit = (TextView) findViewById(R.id.tv_stats_avspeed_unit);
		tv_maxspeed = (TextView) findViewById(R.id.tv_stats_maxspeed);
		tv_maxspeed_unit = (TextView) findViewById(R.id.tv_stats_maxspeed_unit);
		tv_cyclometer = (TextView) findViewById(R.id.tv_stats_cyclometer);
		tv_cyclometer_unit = (TextView) findViewById(R.id.tv_stats_cyclometer_unit);

		tv_pavdrspeed = (TextView) findViewById(R.id.tv_stats_pavdrspeed);
		tv_pavdrspeed_unit = (TextView) findViewById(R.id.tv_stats_pavdrspeed_unit);
		tv_pavspeed = (TextView) findViewById(R.id.tv_stats_pavspeed);
		tv_pavspeed_unit = (TextView) findViewById(R.id.tv_stats_pavspeed_unit);
		tv_pmaxspeed = (TextView) findViewById(R.id.tv_stats_pmaxspeed);
		tv_pmaxspeed_unit = (TextView) findViewById(R.id.tv_stats_pmaxspeed_unit);
		tv_pcyclometer = (TextView) findViewById(R.id.tv_stats_pcyclometer);
		tv_pcyclometer_unit = (TextView) findViewById(R.id.tv_stats_pcyclometer_unit);
		
		// Not declared in this class, so they are inherited from TachoActivity; the base class can
		// only use them once this assignment has run.
		masterLayout = (ViewGroup) findViewById(R.id.masterlayout);
		adView = (AdView) findViewById(R.id.adView);
	}

	/** Called when the appdlication looses focus. */
	@Override
	protected void onPause() {
		super.onPause();
	}

	/** Called when the application gains focus. */
	@Override
	protected void onResume() {
		super.onResume();
	}

	/**
	 * Выполнить действия по обновлению экрана о текущем статусе фрагмента или аквтиквности, если есть связь с сервисом.
	 */
	@Override
	public void serviceConnected() {
		// Views are filled only here and after resets, because initValuesViews uses tachoService
		// without a null check and needs a connected service.
		initValuesViews();
	}
	
	/**
	 * В случае изменения конфигурации
	 */
	@Override
	public void onConfigurationChanged(Configuration config) {
		super.onConfigurationChanged(config);
	}

	/**
	 * Инициализация виджетов для отображения данных.
	 * 
	 */
	private void initValuesViews() {
		
		// Caller must ensure tachoService is non-null, or this throws before any view is set.
		StatisticData data = tachoService.getStatisticData();
		
		// Форматирование скорости
		manager.numberFormat.setMinimumFractionDigits(2);
		// The formatter belongs to the manager and is changed in place, so speeds must be
		// formatted before it is switched to three digits below. With two digits, 12.5 shows as
		// "12.50".
		manager.numberFormat.setMaximumFractionDigits(2);
		
		// Текущие значения
		tv_avdrspeed.setText(manager.numberFormat.format(data.averageDriveSpeed));
		// Speeds use str_unit; distances below use str_unit2.
		tv_avdrspeed_unit.setText(manager.str_unit);
		
		tv_avspeed.setText(manager.numberFormat.format(data.averageSpeed));
		tv_avspeed_unit.setText(manager.str_unit);
		
		// Постоянные значения
		tv_pavdrspeed.setText(manager.numberFormat.format(data.persistentAverageDriveSpeed));
		tv_pavdrspeed_unit.setText(manager.str_unit);
		
		tv_pavspeed.setText(manager.numberFormat.format(data.persistentAverageSpeed));
		tv_pavspeed_unit.setText(manager.str_unit);
		
		// ---------------------------------------------------------------------
		
		// Текущие значения
		tv_maxspeed.setText(manager.numberFormat.format(data.maxSpeed));
		tv_maxspeed_unit.setText(manager.str_unit);
		
		// Постоянные значения
		tv_pmaxspeed.setText(manager.numberFormat.format(data.persistentMaxspeed));
		tv_pmaxspeed_unit.setText(manager.str_unit);
		
		// ---------------------------------------------------------------------

		// Форматирование одометра
		manager.numberFormat.setMinimumFractionDigits(3);
		// The three-digit setting stays on the manager's formatter after this method returns, so
		// later users of it see three digits. Here 1.5 shows as "1.500".
		manager.numberFormat.setMaximumFractionDigits(3);
		
		// Текущие значения
		tv_cyclometer.setText(manager.numberFormat.format(data.cyclometer));
		tv_cyclometer_unit.setText(manager.str_unit2);
		
		// Постоянные значения	
		tv_pcyclometer.setText(manager.numberFormat.format(data.persistentCyclometer));
		tv_pcyclometer_unit.setText(manager.str_unit2);
	}

	/**
	 * Функция обратного вызова: Выполняется при нажатии на кнопку для сброса всех статистических параметров.
	 * 
	 * @param v
	 *          - Само view (кнопка)
	 */
	public void resetAll(View v) {
		// If the button is pressed before the service connects, nothing happens and the screen
		// keeps its old values.
		if (tachoService != null){
			
			// Сброс текущих данных
			tachoService.resetAverageDriveSpeed();
			tachoService.resetAverageSpeed();
			tachoService.resetMaxSpeed();
			tachoService.resetCyclometer();
			
			// Сброс постоянных данных
			tachoService.resetPersitentAverageDriveSpeed();
			tachoService.resetPersitentAverageSpeed();
			tachoService.resetPersitentMaxSpeed();
			tachoService.resetPersistentCyclometer();
			
			// One refresh after all eight resets, so the screen shows the zeroed values.
			initValuesViews();
		}
	}
	
	/**
	 *  Сбросить текущее значение average drive speed
	 * 
	 * @param v Само View
	 */
	public void resetAverageDriveSpeed(View v){
		// Each single-reset handler has the same pattern: guard on the service, reset one value,
		// then redraw everything. Public with one View parameter, the form Android requires for a
		// layout onClick handler.
		if (tachoService != null){
			tachoService.resetAverageDriveSpeed();
			initValuesViews();
		}
	}
	
	/**
	 *  Сбросить текущее значение average speed
	 * 
	 * @param v Само View
	 */
	public void resetAverageSpeed(View v){
		if (tachoService != null){
			tachoService.resetAverageSpeed();
			initValuesViews();
		}
	}
	
	/**
	 *  Сбросить текущее значение max speed
	 * 
	 * @param v Само View
	 */
	public void resetMaxSpeed(View v){
		if (tachoService != null){
			tachoService.resetMaxSpeed();
			initValuesViews();
		}
	}
	
	/**
	 *  Сбросить текущее значение cyclometer
	 * 
	 * @param v Само View
	 */
	public void resetCyclometer(View v){
		if (tachoService != null){
			tachoService.resetCyclometer();
			initValuesViews();
		}
	}
	
	/**
	 *  Сбросить постоянное значение average drive speed
	 * 
	 * @param v Само View
	 */
	public void resetPersitentAverageDriveSpeed(View v){
		if (tachoService != null){
			tachoService.resetPersitentAverageDriveSpeed();
			initValuesViews();
		}
	}
	
	/**
	 *  Сбросить постоянное значение average speed
	 * 
	 * @param v Само View
	 */
	public void resetPersitentAverageSpeed(View v){
		if (tachoService != null){
			tachoService.resetPersitentAverageSpeed();
			initValuesViews();
		}
	}
	
	/**
	 *  Сбросить постоянное значение max speed
	 * 
	 * @param v Само View
	 */
	public void resetPersitentMaxSpeed(View v){
		if (tachoService != null){
			tachoService.resetPersitentMaxSpeed();
			initValuesViews();
		}
	}
	
	/**
	 *  Сбросить постоянное значение cyclometer
	 * 
	 * @param v Само View
	 */
	public void resetPersitentCyclometer(View v){
		if (tachoService != null){
			tachoService.resetPersistentCyclometer();
			initValuesViews();
		}
	}

	/**
	 * Left empty, so satellite, location and speech changes never update this screen.
	 */
	@Override
	public void refreshSatStatus() {
		
	}

	@Override
	public void refreshLocation() {
		
	}

	@Override
	public void ttsStatusChanged() {
		
	}

}
