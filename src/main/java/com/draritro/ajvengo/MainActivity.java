/*
 * Runs the player screen for one audiobook packed in an expansion (OBB) file. onCreate restores
 * the saved chapter and position, finds the views and registers two broadcast receivers, then
 * attachOBB mounts the file, and LoadBookTask reads chapter data off the UI thread before showing
 * the hidden layouts. Playback runs in AudiobookService: this activity starts and stops it with
 * serviceIntent, steers it with controlIntent broadcasts, and gets back position, chapter and
 * state through serviceReceiver. trackIndex, positionInTrack and playState are the shared state
 * that the buttons, seek bar and chapter list all read and write. Controls are disabled after each
 * command sent to the service and come back only when the service reports new content.
 */
package com.draritro.ajvengo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.AudioManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.storage.OnObbStateChangeListener;
import android.os.storage.StorageManager;
import android.preference.PreferenceManager;
import android.text.util.Linkify;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class MainActivity extends Activity {

	// класс для загрузки информации о книге из файла и отображения ее на UI. Выполняется в отдельном потоке, чтобы 
	// интерфейс был не заблокирован этим процессом. Вызывается сразу после подключения ОБВ раздела с книгой.
	
	public class LoadBookTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Runs on a worker thread and only fills fields; every view update waits for
		 * onPostExecute. Any caught exception leaves the later fields at their old values, and if
		 * getFilePaths itself failed, trackPaths stays null, which both methods treat as the
		 * failure signal.
		 */
		@Override
		protected Void doInBackground(Void... params) {
			try {
				trackPaths = bookLoader.getFilePaths(); // загружаем пути к файлам книги (имена файлов глав)
				lastTrackIndex = bookLoader.getLastIndex(); // индекс последней главы
				// trackIndex here is the value restorePrefs read, so the seek bar range matches
				// the chapter the user stopped in.
				trackLength = bookLoader.getDuration(trackPaths[trackIndex]); // продолжительность трека, на котором остановились
				totalDuration = bookLoader.getTotalDuration(); // общая продолжительность всей книги
			} catch (IOException e) {
				showObbError();
			} 	catch (IllegalAccessException e) {
				showObbError();
			} catch (IllegalArgumentException e) {
				showObbError();
			}
			if (trackPaths == null) // книги нет -- считать нечего, onPostExecute закроет окно
				return null;
		
			// elapsedBefore reads the duration of every earlier chapter, so running it here keeps
			// that work off the UI thread.
			elapsedBeforeTrack = elapsedBefore(trackIndex); // найдем сколько прошло уже с начала книги 
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			super.onPostExecute(result);
			if (trackPaths == null) { // книгу прочитать не удалось: как и без ОБВ, закрываемся
				waitDialog.cancel();
				MainActivity.this.finish();
				return;
			}
			// The cover is always the same bundled drawable; no artwork is read from the book.
			coverImage.setImageResource(R.drawable.folder);
			 
			// Max is set before progress so the restored position is not clamped to the seek bar's
			// earlier maximum.
			seekBar.setMax(trackLength);  // ползунок
			seekBar.setProgress(positionInTrack); // позиция ползунка
			// The listener is attached after the restoring setProgress, so that call does not
			// trigger the listener's text refresh.
			seekBar.setOnSeekBarChangeListener(seekListener);
			
			updateViews(); // установим значения в виджетах
			
			titleLayout.setVisibility(View.VISIBLE); // покажем на экране информацию о книге
			buttonsLayout.setVisibility(View.VISIBLE); // и кнопки проигрывания
						// Cancelling last keeps the wait dialog on screen until every view has its
						// value.
						waitDialog.cancel(); // скрываем "загрузочное" окно
		}	
		
	}
	
	final String logTag = "main log"; // для отладочной печати
	
	StorageManager storageManager; // чтобы работать с ОБВ
	
	LinearLayout titleLayout; // инф-ция о книге 
	LinearLayout buttonsLayout; // кнопки управления
	Dialog waitDialog;  // окно "ждите, идет загрузка книги"
	Dialog pendingDialog;

	ImageButton playButton; // кнопка play/pause
	SeekBar seekBar; // ползунок
	
	AudioBookLibrary bookLoader; // объект для считывания данных о книге из файла

	/*--ОБВ--*/
	String mountedObbPath; // путь к ОБВ/разделу с книгой
	String obbDirPath; // директория с обб
	String obbFilePath; // путь к файлу обб
	/*---------*/
	
	AlertDialog listDialog; // диалог выбора глав

	/*---книга---*/
	String[] trackNames; // массив с названиями глав
	String[] trackPaths; // список с именами файлов-треков
	int trackIndex; // текущий индекс трека
	int lastTrackIndex; // индекс последней главы
	/**
	 * In milliseconds, the same unit as the seek bar progress and the durations bookLoader
	 * returns; formatTime treats it as milliseconds.
	 */
	int positionInTrack; // позиция воспроизведения текущего файла-трека
	int totalDuration; // общая продолжительность книги
	int trackLength; // продолжительность текущего файла-трека
	/*-----------*/
	
	int elapsedBeforeTrack; // время от начала книги до текущего трека
	
	TextView titleView; // название главы/трека
	TextView timingView; // продолжительность трека и текущая позиция в нем
	TextView authorView; // автор
	TextView bookTitleView; // Название книги
	TextView readView; // чтец
	TextView copyrightView; // правообладатель
	TextView totalTimeView; // общая продолжительность
	TextView timePastView; // время, истекшее с начала книги
	
	String spendTimeLabel; // чтобы заранее поместить в переменную текст из ресурсов:  время, истекшее с начала книги
	String totalTimeLabel; // чтобы заранее поместить в переменную текст из ресурсов:  Общая продолжительность

	// переменные для состояния проигрывания
	boolean playing; // флаг "playing", полученный от сервиса
	boolean stopped; // флаг "stopped", полученный от сервиса
	int playState; 	// 0 - воспроизведение остановлено (в том числе сразу после загрузки)
							// 1 - сервис воспроизводит книгу, команды передаются ему через broadcast
	
	boolean newContent; // сервис сообщил об изменении состояния, кнопки снова включаются

	ImageView coverImage; // обложка

	ImageButton prevButton; // предыдущая глава 
	ImageButton forwardButton; // перемотка вперед
	ImageButton rewindButton; // перемотка назад
	ImageButton nextButton; // следующая глава

	int idFromService; // id трека, полученный от сервиса
	int receivedTrackLength; // продолжительность трека, на который переключил сервис
	
	Intent serviceIntent; // для запуска/остановки сервиса
	/**
	 * One Intent is reused for every command. Each send overwrites the newtrack and newpos extras,
	 * so both are put before every sendBroadcast.
	 */
	Intent controlIntent; // для управления сервисом через broadcast
	int seekPositionFromService; // позиция воспроизведения, полученная от сервиса
	/*---приемники---*/

	BroadcastReceiver serviceReceiver;
	/**
	 * Receives numbered commands (play or pause, next, previous, volume); see
	 * registerControlReceiver for the mapping.
	 */
	BroadcastReceiver controlReceiver;

	/*------------*/
	AudioManager audioManager; // чтобы управлять звуком

	/*---параметры SharedPreferences :
	 * 	аудиофокус(не включается, если пользователь его xотел бы выключить)
	 * 	реверберация(не включается, если пользователь его xотел бы выключить)
	 * 	виртуализатор(не включается, если пользователь его xотел бы выключить)
	 * 	эквилайзер системный(не включается, если пользователь его xотел бы выключить)
	 * 	
	  --------------------------------------------------------------------------------------*/ 
	
	SharedPreferences prefs; // параметры, относящиеся к пользовательским настройкам
	SharedPreferences.Editor prefsEditor; // редактор параметров, относящихся к пользовательским настройкам 
	/**
	 * Effect flags are read from preferences in onResume and passed to the service only in
	 * startPlaybackService.
	 */
	boolean audioFocus;
	boolean reverberation;
	boolean virtualization;
	boolean equalizer;

	// после подключения ОБВ (или если он уже подключен) загружаем книгу
	OnObbStateChangeListener obbListener = new OnObbStateChangeListener() {

		@Override
		public void onObbStateChange(String path, int state) {
			// Already-mounted counts as success, because getMountedObbPath still returns the path,
			// so the book loads the same way.
			final boolean mounted = state == OnObbStateChangeListener.MOUNTED;
			final boolean alreadyMounted = state == OnObbStateChangeListener.ERROR_ALREADY_MOUNTED;

			if (mounted | alreadyMounted) {
				mountedObbPath = storageManager.getMountedObbPath(path);
				// A new task is created on every callback because an AsyncTask instance can be
				// executed only once.
				new LoadBookTask().execute();
			} else {
				Log.i(logTag, "state" + state);
				// Any other state is logged with its number and reported with the error toast.
				showObbError();
			}

		}

	};

	/**
	 * Builds the expected path of the main expansion file under external storage and asks
	 * StorageManager to mount it; the result arrives later in obbListener. A missing folder and a
	 * missing file are handled the same way: close the wait dialog, show the error toast and
	 * finish, so LoadBookTask never runs.
	 */
	public void attachOBB() {

		showWaitDialog(); // будем пока ждать -- книга вообще большая
		
		String packageName = getPackageName();

		// защитимся от того, что ОБВ раздел с книгой может и не оказаться
		String obbPath;
		Environment.getExternalStorageState();
		String storagePath = Environment.getExternalStorageDirectory().toString();

		// The standard obb folder on external storage, named after this app's package.
		obbDirPath = storagePath + "/Android/obb/" + packageName;
		// защитимся от того, что мы его ещё пока не разместили
		File _dir = new File(obbDirPath);
		if (_dir.exists()) {
			// если папка с ОБВ есть, получим путь к файлу .ОБВ
			obbPath = storagePath + "/Android/obb/" + packageName + File.separator +
					"main.16." + packageName + ".obb";
			File file = new File(obbPath);
			obbFilePath = file.getAbsolutePath();

			// isFile is false both when nothing exists at the path and when the path is a
			// directory.
			if (file.isFile()) {
				// размещаем только главный файл, файлы дополнения не проверяем
				// с этим файлом работаем далее
				storageManager.mountObb(obbFilePath, null,
						obbListener);
			} else {
				// файл или путь к файлу не верный
				waitDialog.cancel();
				showObbError();

				this.finish();
			}
		} else {
			// папка не создана, а файл обб -- это файл в папке/подпапке
			waitDialog.cancel();
			showObbError();

			this.finish();
		}
	}

	/**
	 * Order matters here. The saved chapter is restored and the receivers are registered before
	 * attachOBB, because LoadBookTask reads trackIndex and positionInTrack, and every view must be
	 * found before its onPostExecute fills them.
	 */
	@Override
	protected void onCreate(Bundle savedState) {
		super.onCreate(savedState);
		setContentView(R.layout.activity_main);
		setTitle(R.string.book);
		
		// getActionBar is available only from Honeycomb on, so older versions skip hiding the home
		// icon and title.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
		      {
		        this.getActionBar().setDisplayShowHomeEnabled(false);
		        this.getActionBar().setDisplayShowTitleEnabled(false);
		       		      }

		playState = 0; // при загрузке -- "стоп", программа только открылась и книга еще не играет
		playing = true; // для проверки состояния плей или паузы
		stopped = false; // еще не выключалось

		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		prefsEditor = prefs.edit();
		storageManager = (StorageManager) this.getApplicationContext().getSystemService(Context.STORAGE_SERVICE);

		this.setVolumeControlStream(AudioManager.STREAM_MUSIC); // чтобы контролировать громкость плеером даже тогда, когда музыка не играет

		audioManager = (AudioManager) this.getSystemService(AUDIO_SERVICE);
		// Registration happens only from Froyo on, matching the guarded unregister in onDestroy.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) // обработчик нажатий клавиш гарнитуры
			audioManager.registerMediaButtonEventReceiver(new ComponentName(this.getPackageName(),
					
			MediaButtonReceiver.class.getName())); 
		
		// Must run before attachOBB so LoadBookTask sees the saved chapter and position.
		restorePrefs(); // сначала -- восстановление состояния
		registerControlReceiver(); // принимает сигналы от разных элементов(не сервиса!!!)
		registerServiceReceiver(); // принимает сигналы от сервиса о смене трека, позиции и состоянии воспроизведения

		bookLoader = new AudioBookLibrary(this.getApplicationContext());
		
		titleLayout = (LinearLayout) findViewById(R.id.TitleLayout);
		// Kept invisible until LoadBookTask succeeds, so no control can act on a book that is not
		// loaded yet.
		titleLayout.setVisibility(View.INVISIBLE);

		buttonsLayout = (LinearLayout) findViewById(R.id.ButtonsLayout);
		buttonsLayout.setVisibility(View.INVISIBLE);
		
		playButton = (ImageButton) findViewById(R.id.ImageButton5);
		prevButton = (ImageButton) findViewById(R.id.ImageButton1);
		forwardButton = (ImageButton) findViewById(R.id.ImageButton2);
		rewindButton = (ImageButton) findViewById(R.id.ImageButton3);
		nextButton = (ImageButton) findViewById(R.id.ImageButton4);

		coverImage = (ImageView) findViewById(R.id.picture);
		seekBar = (SeekBar) findViewById(R.id.seekBar);

		// Reused for every start; startPlaybackService fills its extras again each time.
		serviceIntent = new Intent(this, AudiobookService.class);
		// This action differs from both actions this activity registers for, so its own commands
		// do not come back to its receivers.
		controlIntent = new Intent("com.draritro.ajvengo.service");

		// виджеты
		titleView = (TextView) findViewById(R.id.nazvanie); // текущий файл
		timingView = (TextView) findViewById(R.id.timing); // текущее время
															// воспроизведения
															// файла
		authorView = (TextView) findViewById(R.id.textViewAuthor);
		bookTitleView = (TextView) findViewById(R.id.textViewNazvanie);
		readView = (TextView) findViewById(R.id.textViewRead);
		copyrightView = (TextView) findViewById(R.id.textViewCopyright);
		totalTimeView = (TextView) findViewById(R.id.textViewTotalTime);
		timePastView = (TextView) findViewById(R.id.textViewTimePast);

		totalTimeLabel = this.getString(R.string.total_time);
		spendTimeLabel = this.getString(R.string.spend_time);
	
		
		// Called last, since the mount callback leads to LoadBookTask, which needs every view
		// found above.
		attachOBB();
		}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.main, menu);
		menu.findItem(R.id.groupmenu).setVisible(true);
		return true;
	}

	/**
	 * Playback is stopped whenever the activity is destroyed. Chapter and position are then
	 * committed under the keys restorePrefs reads, so the next launch resumes there; commit writes
	 * synchronously before the receivers are removed.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		stopPlaybackService();
		prefsEditor.putInt("pos", positionInTrack);
		prefsEditor.putInt("id", trackIndex);
		prefsEditor.commit();

		unregisterReceiver(serviceReceiver);// Закрываем "приемники"
		unregisterReceiver(controlReceiver);
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO)
			audioManager.unregisterMediaButtonEventReceiver(new ComponentName(this.getPackageName(),
					MediaButtonReceiver.class.getName()));

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {

		case R.id.action_catalogue:
			openCatalogue();
			return true;
		
		case R.id.action_open:
			openChapterList();
			return true;

		case R.id.action_settings:
			openSettings();
			return true;

		case R.id.action_timer:
			openTimer();
			return true;

		case R.id.action_annotation:
			showAnnotation();
			return true;

		case R.id.action_about:
			showAbout();
			return true;

		case R.id.action_confiden:
			showConfidential();
			return true;

		case R.id.action_vote:
			openWebsite();
			return true;

		default:

			return super.onOptionsItemSelected(item);

		}
	}
	
	/**
	 * Creates a fresh dialog on each call and stores it in waitDialog; attachOBB and LoadBookTask
	 * cancel whichever instance is current.
	 */
	public void showWaitDialog() {
		waitDialog = new Dialog(MainActivity.this);
		waitDialog.setTitle(R.string.processing);
		waitDialog.setContentView(R.layout.waitlayout);

		TextView text = (TextView) waitDialog.findViewById(R.id.waittext);
		
		text.setText(this.getString(R.string.wait));
		waitDialog.show();
	}
	
	public void showObbError() {
		// вызывается и из фонового потока LoadBookTask, а Toast показывается только в UI-потоке
		runOnUiThread(new Runnable() {
			public void run() {
				Toast.makeText(getApplicationContext(), R.string.obberror, Toast.LENGTH_LONG).show();
			}
		});
	}

	/**
	 * Shown only while the service plays (see onBackPressed). Yes stops the service and finishes
	 * the activity; Cancel leaves playback running.
	 */
	public void confirmExit() {

		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(title);
		adb.setMessage(R.string.exit);
		adb.setIcon(R.mipmap.ic_launcher);
		adb.setNegativeButton(R.string.cancel_exit_dialog, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		adb.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				// State and icon are reset before the service is stopped, so the screen is
				// consistent even if no stopped broadcast arrives before finish.
				playState = 0;
				playButton.setImageResource(android.R.drawable.ic_media_play);
				stopPlaybackService();
				MainActivity.this.finish();
			}
		});

		adb.create().show();

	}

	/**
	 * Back leaves at once when nothing plays. While playing, the user must confirm, because
	 * leaving destroys the activity and onDestroy stops playback.
	 */
	@Override
	public void onBackPressed() {
		if (playState == 1)
			confirmExit();
		else
			super.onBackPressed();

	}

	/**
	 * Defaults of 0 mean a first launch starts at the first chapter from its beginning. The keys
	 * match those written in onDestroy and on a stopped broadcast.
	 */
	public void restorePrefs() {
		trackIndex = prefs.getInt("id", 0);
		positionInTrack = prefs.getInt("pos", 0);
	}

	/**
	 * Handles status broadcasts from the service. Each extra defaults to the current value, so a
	 * broadcast carrying only some extras leaves the rest unchanged: no posreseive keeps the
	 * position, no idtoMain keeps the chapter.
	 */
	public void registerServiceReceiver() {
		serviceReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context Context, Intent intent) {
				seekPositionFromService = intent.getIntExtra("posreseive", positionInTrack);
				seekBar.setProgress(seekPositionFromService);
				positionInTrack = seekPositionFromService;
				/*
				 * Создаем данные для ID трека
				 */

				idFromService = intent.getIntExtra("idtoMain", trackIndex);
				// An index outside the chapter list, or any index before the book is loaded, falls
				// back to the current chapter, so trackPaths is never indexed out of range below.
				if (trackPaths == null || idFromService < 0 || idFromService >= trackPaths.length)
					idFromService = trackIndex;

				if (idFromService != trackIndex) {
					// пришел сигнал смены трека: обновим виджеты, переключим
					// пункт в главе(если окно открыто)
					trackIndex = idFromService;

					// Recomputed only when the chapter changes; position changes inside a chapter
					// reuse the cached value.
					elapsedBeforeTrack = elapsedBefore(trackIndex); // найдем сколько прошло уже с начала книги

					updateViews(); // установим значения в виджетах

					// The emulated click moves the check mark. The list's own listener then sees
					// item equal to trackIndex and does nothing more, so no second command goes to
					// the service.
					if (listDialog != null) { // если открыто окно выбора главы,
												// то выберем там нужную главу
												// (эмуляция нажатия)
						listDialog.getListView().performItemClick(listDialog.getListView(), trackIndex,
								listDialog.getListView().getItemIdAtPosition(trackIndex));
						// Scrolls the list so the new chapter is in view.
						listDialog.getListView().setSelection(trackIndex);
					}

					// определим продолжительность текущей главы,
					// обновим ползунок
					try {
						// On failure, receivedTrackLength keeps the previous chapter's length, and
						// the seek bar maximum below uses it.
						receivedTrackLength = bookLoader.getDuration(trackPaths[trackIndex]);

					} catch (IOException e) {

						e.printStackTrace();
					}

					seekBar.setMax(receivedTrackLength);

				}

				// Defaults to true, so a broadcast without this extra leaves the button unchanged.
				playing = intent.getBooleanExtra("playing", true);

				if (!playing) { // сервис воспроизводит -- показываем кнопку "пауза"

					// This is the only place playState becomes 1; togglePlay only starts the
					// service and waits for this report.
					playState = 1;
					playButton.setImageResource(android.R.drawable.ic_media_pause);
					playButton.setBackgroundResource(R.drawable.big_circle__focused);

				}

				// A stop report, like onDestroy, saves chapter and position, so a stop that comes
				// from the service is remembered too.
				stopped = intent.getBooleanExtra("stopped", false);

				if (stopped) { // если стоп событие (ретранслируем событие от
								// сервиса)

					playState = 0;
					// запоминаем позицию и ид
					prefsEditor.putInt("pos", positionInTrack);
					prefsEditor.putInt("id", trackIndex);

					prefsEditor.commit();

					playButton.setImageResource(android.R.drawable.ic_media_play);
					playButton.setBackgroundResource(R.drawable.big_circle_disable);
				}

				// Only a broadcast with smthNew true undoes disableControls; until then every
				// control stays off.
				newContent = intent.getBooleanExtra("smthNew", false);
				if (newContent) // сервис выполнил команду -- снова включаем кнопки
					enableControls();
			}
		};

		// Registered here and unregistered in onDestroy. Its action differs from
		// controlReceiver's, so neither receiver sees the other's intents.
		IntentFilter filter = new IntentFilter("com.draritro.ajvengo");
		this.registerReceiver(serviceReceiver, filter);
	}

	// передаем ID для проигрывания сервису
	public void startPlaybackService() {

		// Effect flags come from the last onResume, and id with pos tell the service where to
		// begin. Calling startService on a running service delivers these extras again instead of
		// starting a second instance.
		serviceIntent.putExtra("rever", reverberation);
		serviceIntent.putExtra("audiofocus", audioFocus);
		serviceIntent.putExtra("virtualization", virtualization);
		serviceIntent.putExtra("equilizer", equalizer);
		serviceIntent.putExtra("id", trackIndex);
		serviceIntent.putExtra("pos", positionInTrack);
		startService(serviceIntent);
	}

	public void stopPlaybackService() {
		// A new Intent naming the service class is enough for stopService; serviceIntent's extras
		// are not needed.
		stopService(new Intent(this, AudiobookService.class));
	}

	/**
	 * Called only from serviceReceiver, when the service reports it has handled a command.
	 */
	public void enableControls() {
		/*
		 * Включаем кнопки
		 */
		rewindButton.setEnabled(true);
		nextButton.setEnabled(true);
		playButton.setEnabled(true);
		prevButton.setEnabled(true);
		forwardButton.setEnabled(true);
	}

	/**
	 * Called before each command to the service, so repeated taps cannot queue more commands
	 * before the service answers.
	 */
	public void disableControls() {
		/*
		 * Отключаем кнопки
		 */
		rewindButton.setEnabled(false);
		nextButton.setEnabled(false);
		playButton.setEnabled(false);
		prevButton.setEnabled(false);
		forwardButton.setEnabled(false);
	}

	/**
	 * Formats milliseconds as H:MM:SS, or MM:SS under one hour. For example, 3725000 gives
	 * 1:02:05, and 65000 gives 01:05.
	 */
	public String formatTime(int timeInMs) {
		String ms = "";

		// Hours appear only when at least one whole hour has passed; minutes and seconds are
		// always padded to two digits.
		if (toHours(timeInMs) < 1) {
		} else
			ms += toHours(timeInMs) + ":";

		if (toMinutesPart(timeInMs) < 10)
			ms += "0" + toMinutesPart(timeInMs) + ":";
		else {
			ms += toMinutesPart(timeInMs) + ":";
		}

		if (toSecondsPart(timeInMs) < 10)
			ms = ms + "0" + toSecondsPart(timeInMs);
		else
			ms += "" + toSecondsPart(timeInMs);

		return ms;
	}

	public int toHours(int timeInMs) {

		// Integer division truncates, so 3599999 ms gives 0 hours.
		return timeInMs / (1000 * 60 * 60);

	}

	public int toMinutesPart(int timeInMs) {

		// Whole minutes minus those already counted in hours: 3725000 ms is 62 whole minutes,
		// minus 60, giving 2.
		return (timeInMs / (1000 * 60) - toHours(timeInMs) * 60);

	}

	public int toSecondsPart(int timeInMs) {

		// Whole seconds minus those counted in minutes and hours: 3725000 ms is 3725 s, minus 120
		// and 3600, giving 5.
		return timeInMs / (1000)
				- (toMinutesPart(timeInMs) * 60)
				- (toHours(timeInMs) * 60 * 60);

	}

	/**
	 * Sums the durations of chapters 0 through trackNumber - 1. For example, with chapters of
	 * 60000 and 90000 ms, trackNumber 2 gives 150000 and trackNumber 0 gives 0.
	 */
	public int elapsedBefore(int trackNumber) {

		int elapsed = 0;
		int counter = 0;
		// Stops only when counter equals trackNumber, so callers pass an index from 0 up to the
		// chapter count.
		while (counter != trackNumber) {
			try {
				// A chapter whose duration cannot be read adds nothing, so the total is short by
				// that chapter.
				elapsed = elapsed + bookLoader.getDuration(trackPaths[counter]);
			} catch (IOException e) {
				e.printStackTrace();
			}
			++counter;
		}

		return elapsed;
	}

	/**
	 * Reads all tag text from the current chapter file on every call, so each refresh costs
	 * several file reads. An IOException stops at the failing call and leaves later views with
	 * their old text.
	 */
	public void updateViews() { // обновим значения в виджетах

		try {
			titleView.setText(bookLoader.readTitle(trackPaths[trackIndex]));
			authorView.setText(bookLoader.readAlbumArtist(trackPaths[trackIndex]));
			bookTitleView.setText(bookLoader.readAlbum(trackPaths[trackIndex]));
			copyrightView.setText("\n" + bookLoader.readCopyright(trackPaths[trackIndex]));
			readView.setText(bookLoader.readComment(trackPaths[trackIndex]));

			totalTimeView.setText(totalTimeLabel + "\n" + formatTime(totalDuration));
			// Top line is the chapter length, second line the current position in it.
			timingView.setText(formatTime(bookLoader.getDuration(trackPaths[trackIndex])) + "\n" + formatTime(positionInTrack));
			// Computes elapsedBefore here rather than using the cached elapsedBeforeTrack.
			timePastView.setText(spendTimeLabel + "\n" + formatTime(elapsedBefore(trackIndex) + positionInTrack));

		} catch (IOException e) {

			e.printStackTrace();
		}
	}

	/**
	 * The View parameter is unused; the method only forwards to togglePlay.
	 */
	public void play(View v) {
		togglePlay();
	}

	String title;

	/**
	 * onProgressChanged fires for user drags and for programmatic setProgress alike, so it only
	 * refreshes text. The seek itself goes out once, when the finger lifts.
	 */
	public SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener() {

		int lastProgress;

		@Override
		public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {

			lastProgress = seekBar.getProgress();

			try {
				// Uses the cached elapsedBeforeTrack, because this runs on every progress step.
				timingView.setText(formatTime(bookLoader.getDuration(trackPaths[trackIndex])) + "\n" + formatTime(lastProgress));
				timePastView.setText(spendTimeLabel + "\n"
						+ formatTime(elapsedBeforeTrack + lastProgress));
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		@Override
		public void onStartTrackingTouch(android.widget.SeekBar seekBar) {
		}

		@Override
		public void onStopTrackingTouch(android.widget.SeekBar seekBar) {

			// The seek is broadcast even when nothing plays, and positionInTrack is updated either
			// way, so the next start begins at this point.
			seekPosition = seekBar.getProgress();
			controlIntent.putExtra("newtrack", trackIndex);
			controlIntent.putExtra("newpos", seekPosition);
			sendBroadcast(controlIntent);
			positionInTrack = seekPosition;
		}
	};

	int seekPosition;

	/**
	 * Clamped at lastTrackIndex, so next on the last chapter restarts it from 0. While playing,
	 * only a request goes to the service, and the screen changes when serviceReceiver sees the new
	 * id; when stopped, the screen is updated here directly.
	 */
	public void nextTrack() { // переход на следующий трек
		int newId = trackIndex + 1;
		if (newId > lastTrackIndex) {
			newId = lastTrackIndex;
		}
		positionInTrack = 0; // т.к. трек другой, то позицию в нем "в начало"

		if (playState == 1) {

			disableControls();
			/*
			 * Отключаем кнопки до выполнения команды
			 */

			/*
			 * Шлем сервису новый трек и позицию
			 */
			controlIntent.putExtra("newtrack", newId);
			// positionInTrack was reset to 0 above, so the service starts the new chapter from its
			// beginning.
			controlIntent.putExtra("newpos", positionInTrack);
			sendBroadcast(controlIntent);
		} else {

			/*
			 * У нас ничего не играет. Идем пешком.
			 */
			trackIndex = newId;

			try {
				titleView.setText(bookLoader.readTitle(trackPaths[trackIndex]));
			} catch (IOException e) {
				Toast.makeText(this, "can't read tit2", Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}

			try {
				seekBar.setMax(bookLoader.getDuration(trackPaths[trackIndex]));

			} catch (IOException e) {

				e.printStackTrace();
			}
			// This setProgress also triggers seekListener's text refresh; updateViews below then
			// writes the full set of texts.
			seekBar.setProgress(positionInTrack);

			elapsedBeforeTrack = elapsedBefore(trackIndex); // найдем сколько прошло уже с начала книги 
			
			updateViews(); // установим значения в виджетах

		}
	}

	/**
	 * Mirrors nextTrack, clamped at 0, so previous on the first chapter restarts it from its
	 * beginning.
	 */
	public void prevTrack() {
		int newId = trackIndex - 1;
		if (newId < 0) {
			newId = 0;
		}
		positionInTrack = 0;

		if (playState == 1) {

			disableControls();
			/*
			 * Отключаем кнопки до выполнения команды
			 */

			/*
			 * Шлем сервису новый трек и позицию
			 */
			controlIntent.putExtra("newtrack", newId);
			controlIntent.putExtra("newpos", positionInTrack);
			sendBroadcast(controlIntent);
		} else {

			/*
			 * У нас ничего не играет. Идем пешком.
			 */
			trackIndex = newId;
			try {
				titleView.setText(bookLoader.readTitle(trackPaths[trackIndex]));
			} catch (IOException e) {
				Toast.makeText(this, "can't read tit2", Toast.LENGTH_LONG).show();
				e.printStackTrace();
			}

			try {
				seekBar.setMax(bookLoader.getDuration(trackPaths[trackIndex]));

			} catch (IOException e) {

				e.printStackTrace();
			}
			seekBar.setProgress(positionInTrack);

			elapsedBeforeTrack = elapsedBefore(trackIndex); // найдем сколько прошло уже с начала книги 
			
			updateViews(); // установим значения в виджетах
			
		}
	}

	/**
	 * Settings are blocked while playing because the effect flags reach the service only when it
	 * starts; onResume reloads them for the next start.
	 */
	public void openSettings() { // настройки

		if (playState == 1) {

			Toast toast = Toast.makeText(this, getString(R.string.stop_to_settings), Toast.LENGTH_LONG);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();

		} else
			startActivity(new Intent(this, Prefs.class));
	}

	/**
	 * Advances 5000 ms, capped at the chapter length; for example, 58000 in a 60000 chapter
	 * becomes 60000. The duration is read up to twice, and an IOException goes to the caller.
	 */
	public void skipff(View v) throws IOException { // перемотка вперед

		positionInTrack = positionInTrack + 5 * 1000;

		if (positionInTrack > bookLoader.getDuration(trackPaths[trackIndex]))
			positionInTrack = bookLoader.getDuration(trackPaths[trackIndex]);

		// When stopped, no broadcast is sent; setProgress updates the texts through seekListener.
		if (playState == 1) {

			disableControls();
			/*
			 * Отключаем кнопки до выполнения команды
			 */

			/*
			 * Просто шлем новые координаты
			 */
			controlIntent.putExtra("newtrack", trackIndex);
			controlIntent.putExtra("newpos", positionInTrack);
			sendBroadcast(controlIntent);
		} else
			seekBar.setProgress(positionInTrack);
	}

	/**
	 * Goes back 5000 ms, never below 0; for example, 3000 becomes 0.
	 */
	public void skiprew(View v) { // перемотка назад

		positionInTrack = positionInTrack - 5 * 1000;

		if (positionInTrack < 0)
			positionInTrack = 0;

		if (playState == 1) {

			disableControls();
			/*
			 * Отключаем кнопки до выполнения команды
			 */

			/*
			 * Просто шлем новые координаты
			 */
			controlIntent.putExtra("newtrack", trackIndex);
			controlIntent.putExtra("newpos", positionInTrack);
			sendBroadcast(controlIntent);
		} else
			seekBar.setProgress(positionInTrack);
	}

	/**
	 * Runs after onCreate, so these values replace those that restorePrefs read.
	 */
	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// savedInstanceState содержит данные для существующего объекта
		/*
		 * Восстанавливаем состояние
		 */
		positionInTrack = savedInstanceState.getInt("pos");
		trackIndex = savedInstanceState.getInt("id");
		playState = savedInstanceState.getInt("play");

	}

	@Override
	public void onPause() {
		super.onPause();

	}

	/**
	 * Reloaded on every resume so changes made in the Prefs screen apply to the next
	 * startPlaybackService. Defaults: audio focus on, every effect off.
	 */
	@Override
	public void onResume() {
		super.onResume();

		audioFocus = prefs.getBoolean("audiofocus", true);
		reverberation = prefs.getBoolean("reverberation", false);
		virtualization = prefs.getBoolean("virtualization", false);
		equalizer = prefs.getBoolean("equilizer", false);

	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// Keys match those read in onRestoreInstanceState.
		super.onSaveInstanceState(savedInstanceState);

		/*
		 * Собственно, что мы хотим сохранить:
		 */
		savedInstanceState.putInt("id", trackIndex); // id
		savedInstanceState.putInt("pos", positionInTrack); // позицию
		savedInstanceState.putInt("play", playState); // состояние

	}

	/*
	 * События
	 */

	@Override
	public void onStart() {
		super.onStart();

		/*
		 * Собственно, тут ничего не пишем, мы это в onResume сделали
		 */
	}

	@Override
	public void onStop() {
		super.onStop();
		/*
		 * Ну и здесь тоже ничего
		 */
	}

	/**
	 * getApplicationInfo is called only for its NameNotFoundException: when the package is
	 * missing, the install prompt is shown instead of starting the app.
	 */
	public void openTimer() {

		try {
			PackageManager manager = getPackageManager();
			manager.getApplicationInfo("com.draritro.timer", 0);
			Intent intent = manager.getLaunchIntentForPackage("com.draritro.timer");
			startActivity(intent);
		} catch (PackageManager.NameNotFoundException e) {
			showTimerPrompt();
		}
	}

	/**
	 * Same lookup as openTimer, for the catalogue app.
	 */
	public void openCatalogue() {

		try {
			PackageManager manager = getPackageManager();
			manager.getApplicationInfo("com.draritro.ardiscatalog", 0);
			Intent intent = manager.getLaunchIntentForPackage("com.draritro.ardiscatalog");
			startActivity(intent);
		} catch (PackageManager.NameNotFoundException e) {
			showCatalogPrompt();
		}
	}

	public void openWebsite() {

		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse(this.getString(R.string.uri_to_web)));
		startActivity(intent);
	}

	/**
	 * A custom TextView is used instead of setMessage so Linkify can turn web addresses in the
	 * text into tappable links.
	 */
	public void showAbout() {

		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(R.string.about_title);

		TextView message = new TextView(this);
		message.setText(R.string.about);
		message.setPadding(10, 5, 5, 10);
		adb.setView(message);
		Linkify.addLinks(message, Linkify.WEB_URLS);

		adb.setIcon(R.mipmap.ic_launcher);
		adb.setNegativeButton(R.string.cancel_dialog, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		adb.create().show();

	}

	public void showConfidential() {

		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(R.string.app_name);

		adb.setMessage(R.string.confident);

		adb.setIcon(R.mipmap.ic_launcher);
		adb.setNegativeButton(R.string.cancel_dialog, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		adb.create().show();

	}

	public void showAnnotation() {

		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(R.string.app_name);

		adb.setMessage(R.string.annotation);

		adb.setIcon(R.mipmap.ic_launcher);
		adb.setNegativeButton(R.string.cancel_dialog, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		adb.create().show();

	}

	public void annotation(View v) {
		showAnnotation();
	}

	public void About(View v) {
		showAbout();
	}

	public void cancel(View v) {
		pendingDialog.cancel();
	}

	/**
	 * Builds a new single-choice dialog on every call and keeps it in listDialog so
	 * serviceReceiver can move its selection. The list_behavior preference, on by default, decides
	 * whether picking a chapter also closes the dialog.
	 */
	public void showChapterList() {

		boolean listBehavior = prefs.getBoolean("list_behavior", true);

		final boolean singleDialogItemSelectedCloseWindow = listBehavior; // закрывать окно после выбора главы

		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(R.string.app_name);

		// Формируем список треков
		try {
			trackNames = bookLoader.getTitles();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			showObbError();
			return; // без названий глав список не показываем

		} catch (IllegalAccessException e) {
			e.printStackTrace();
			showObbError();
			return;
		}

		ArrayAdapter<String> tracklist = new ArrayAdapter<String>(this, R.layout.listitem, trackNames);

		DialogInterface.OnClickListener menuchoose = new DialogInterface.OnClickListener() {
			// Choosing the current chapter does nothing, which also makes the emulated click from
			// serviceReceiver harmless. Another chapter resets the position to 0; the service is
			// told to switch if it plays, and playback starts right away if it does not.
			@Override
			public void onClick(DialogInterface dialog, int item) {
				// записываем, что выбрано

				if (item != trackIndex) {
					trackIndex = item;
					positionInTrack = 0; // т.к. другой трек - позиция на нем 0
					elapsedBeforeTrack = elapsedBefore(trackIndex); // найдем сколько прошло уже с начала книги
					
					updateViews(); // установим значения в виджетах

					try {
						seekBar.setMax(bookLoader.getDuration(trackPaths[trackIndex]));
					} catch (IOException e) {
					}
					if (playState == 1) {
						/*
						 * Посылаем сервису, чтоб он "перешел" на другую главу
						 */
						controlIntent.putExtra("newtrack", trackIndex);
						controlIntent.putExtra("newpos", positionInTrack);
						sendBroadcast(controlIntent);
					} else
						togglePlay(); // запускаем воспроизведение сразу нового трека

					if (singleDialogItemSelectedCloseWindow)
						dialog.cancel();
				}
			}
		};

		// trackIndex sets the item checked when the dialog opens.
		adb.setSingleChoiceItems(tracklist, trackIndex, menuchoose);
		adb.setIcon(R.mipmap.ic_launcher);

		adb.setNegativeButton(R.string.cancel_dialog, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				dialog.cancel();
			}
		});

		listDialog = adb.create();
		listDialog.show();

	}

	public void openChapterList() {
		showChapterList();
	}

	public void openlist(View v) {
		openChapterList();
	}

	/**
	 * Case 1 sets playState to 0 at once. Case 0 leaves it at 0, and serviceReceiver sets it to 1
	 * when the service reports. Both cases disable the controls first.
	 */
	public void togglePlay() {

		switch (playState) {
		case 1:

			disableControls();
			playState = 0;
			stopPlaybackService();

			break;

		case 0:
			disableControls();
			startPlaybackService();

			break;
		}

	}

	public void prevtrack(View v) {
		prevTrack();
	}

	public void nexttrack(View v) {
		nextTrack();
	}

	/**
	 * Yes opens the address in uri_to_timer with ACTION_VIEW; the other button only closes the
	 * prompt.
	 */
	public void showTimerPrompt() {

		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(title);
		adb.setMessage(R.string.loadtimer);
		adb.setIcon(R.mipmap.ic_launcher);
		adb.setNegativeButton(R.string.cancel_exit_dialog, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		adb.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {

				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(getString(R.string.uri_to_timer)));
				startActivity(intent);

			}
		});

		adb.create().show();

	}

	/**
	 * Same prompt as showTimerPrompt, using the catalogue text and address.
	 */
	public void showCatalogPrompt() {

		AlertDialog.Builder adb = new AlertDialog.Builder(this);
		adb.setTitle(title);
		adb.setMessage(R.string.loadcatalog);
		adb.setIcon(R.mipmap.ic_launcher);
		adb.setNegativeButton(R.string.cancel_exit_dialog, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				dialog.cancel();
			}
		});

		adb.setPositiveButton(R.string.Yes, new DialogInterface.OnClickListener() {

			public void onClick(DialogInterface dialog, int which) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(getString(R.string.uri_to_catalogue)));
				startActivity(intent);
			}
		});

		adb.create().show();

	}

	public void registerControlReceiver() {
		controlReceiver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context Context, Intent intent) {
				/*
				 * Смотрим кого там нам принесли?
				 */
				int action = intent.getIntExtra("play_or_stop", 0);
				switch (action) {
				case 1:
					togglePlay();
					break;
				case 2:
					nextTrack();
					break;
				case 3:
					prevTrack();
					break;
				case 4:
					volumeUp();
					break;
				case 5:
					volumeDown();
					break;
				}
			}
		};
		// принимаем команды управления воспроизведением
		IntentFilter filter = new IntentFilter("com.draritro.ajvengo.fromclass");
		this.registerReceiver(controlReceiver, filter);
	}

	/**
	 * Raises the music stream by 10 steps, capped at the stream maximum; for example, 8 of 15
	 * becomes 15. FLAG_SHOW_UI shows the system volume panel.
	 */
	public void volumeUp() {

		int streamMusicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		final int flag = AudioManager.FLAG_SHOW_UI;
		int scaledStreamVolume = streamMusicVolume + 10;
		if (scaledStreamVolume > max)
			scaledStreamVolume = max;
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, scaledStreamVolume, flag);

	}

	/**
	 * Lowers the music stream by 10 steps, never below 0; for example, 4 becomes 0.
	 */
	public void volumeDown() {

		int streamMusicVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);

		final int flag = AudioManager.FLAG_SHOW_UI;
		int scaledStreamVolume = streamMusicVolume - 10;
		if (scaledStreamVolume < 0)
			scaledStreamVolume = 0;
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, scaledStreamVolume, flag);
	}

}
