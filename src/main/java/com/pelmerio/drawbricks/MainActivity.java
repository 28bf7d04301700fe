/*
 * Main editing screen for a 3D brick scene: it owns the GL view, the camera and orbit controls,
 * the tool registry and the scene objects, and sends each touch to whichever mode currently owns
 * input. onCreate builds the tools, color picker, menus and scene, and the first onSurfaceChanged
 * creates the camera and controls and sets initialized, which most buttons and highlight methods
 * check before acting. Frames are drawn on demand through render(), and onDrawFrame advances
 * tools, terrain, building placement and character control. A building manager, a vehicle creator
 * or character control mode each take over parts of the normal tool flow while they are active.
 * The objects list, activeTool and a volatile preloader flag are shared between UI callbacks and
 * frame code, and several methods synchronize on the activity.
 */
package com.pelmerio.drawbricks;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.preference.PreferenceManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.pelmerio.bricks3dengine.GLView;
import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.controls.OrbitControls;
import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.bricks3dengine.core.AsyncLoader;
import com.pelmerio.bricks3dengine.core.Clock;
import com.pelmerio.bricks3dengine.core.RaycastHit;
import com.pelmerio.bricks3dengine.core.Raycaster;
import com.pelmerio.bricks3dengine.core.Viewport;
import com.pelmerio.bricks3dengine.objects.InstancedMesh;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.postprocessing.OutlinePass;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.GLTextures;
import com.pelmerio.bricks3dengine.scene.ColorBackground;
import com.pelmerio.bricks3dengine.scene.Fog;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.widget.colorpicker.ColorPicker;
import com.pelmerio.drawbricks.app.DecalUtils;
import com.pelmerio.drawbricks.app.HistoryManager;
import com.pelmerio.drawbricks.app.InterstitialAdManager;
import com.pelmerio.drawbricks.app.PreloaderDialog;
import com.pelmerio.drawbricks.app.SceneThemeHelper;
import com.pelmerio.drawbricks.app.SceneUtils;
import com.pelmerio.drawbricks.app.SimpleCollisionDetector;
import com.pelmerio.drawbricks.app.TouchPoint;
import com.pelmerio.drawbricks.app.VisualGrid;
import com.pelmerio.drawbricks.billing.BillingManager;
import com.pelmerio.drawbricks.billing.BillingProvider;
import com.pelmerio.drawbricks.building.Building;
import com.pelmerio.drawbricks.building.BuildingManager;
import com.pelmerio.drawbricks.charactercontrol.CharacterControl;
import com.pelmerio.drawbricks.charactercontrol.ControllableCharacter;
import com.pelmerio.drawbricks.contentdialog.AppHelpDialog;
import com.pelmerio.drawbricks.contentdialog.MainMenu;
import com.pelmerio.drawbricks.contentdialog.PauseMenu;
import com.pelmerio.drawbricks.contentdialog.PieceMenu;
import com.pelmerio.drawbricks.file.FileManager;
import com.pelmerio.drawbricks.piece.ConfigurablePiece;
import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.PieceView;
import com.pelmerio.drawbricks.terrain.TerrainManager;
import com.pelmerio.drawbricks.tool.CharacterControlTool;
import com.pelmerio.drawbricks.tool.CloneTool;
import com.pelmerio.drawbricks.tool.Cursor3DTool;
import com.pelmerio.drawbricks.tool.EraserTool;
import com.pelmerio.drawbricks.tool.EyedropperTool;
import com.pelmerio.drawbricks.tool.MergeTool;
import com.pelmerio.drawbricks.tool.MoveTool;
import com.pelmerio.drawbricks.tool.PaintBucketTool;
import com.pelmerio.drawbricks.tool.PencilTool;
import com.pelmerio.drawbricks.tool.RotateTool;
import com.pelmerio.drawbricks.tool.ScaleTool;
import com.pelmerio.drawbricks.tool.SettingsTool;
import com.pelmerio.drawbricks.tool.StickerTool;
import com.pelmerio.drawbricks.tool.TerrainSculptTool;
import com.pelmerio.drawbricks.tool.Tool;
import com.pelmerio.drawbricks.tool.TransformControlsTool;
import com.pelmerio.drawbricks.vehiclecontrol.ControllableVehicle;
import com.pelmerio.drawbricks.vehiclecreator.VehicleCreatorManager;
import com.pelmerio.drawbricks.widget.ColorButton;
import com.pelmerio.drawbricks.widget.CrossfadeView;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * The activity is its own touch listener, billing listener and renderer callback, so onTouch, the
 * purchase callbacks, onSurfaceChanged and onDrawFrame all reach the same fields; the renderer
 * callbacks are registered in onCreate.
 */
public class MainActivity extends BaseActivity implements
		View.OnTouchListener,
		BillingManager.BillingUpdatesListener,
		GLRenderer.OnSurfaceChangedListener,
		GLRenderer.OnDrawFrameListener {
	public static final boolean DEBUG_MODE = false;
	public static final boolean DEVELOPMENT_MODE = false;
	public static final String AUTO_OPEN_FILENAME = null;

	public static final String ACTION_START_BUILDING = "START_BUILDING";
	public static final String ACTION_TEST_VEHICLE = "TEST_VEHICLE";
	/**
	 * One request code covers both storage permissions asked for in requestAppPermissions, and
	 * onRequestPermissionsResult matches on it.
	 */
	public static final int PERMISSION_WRITE_EXTERNAL_STORAGE_REQUEST_CODE = 1;

	public final PreloaderDialog preloaderDialog;
	/**
	 * Keyed by toolbar tag without its tool_ prefix, so a button tagged tool_move selects the
	 * entry under move; onBTToolClick depends on the two names agreeing.
	 */
	public final ArrayAssoc<Tool> tools;
	public final ArrayList<ControllableVehicle> controllableVehicles;
	/**
	 * Scene objects that tap raycasts test and that clear scans for pieces; the synchronized
	 * wrapper locks single calls such as add, get and remove.
	 */
	public final List<Object3D> objects;
	public final Raycaster raycaster;
	public final BillingProvider billingProvider;
	/**
	 * Records where a touch began so ACTION_UP can tell, through isChanged, whether the point
	 * moved before a selection is made.
	 */
	public final TouchPoint touchPoint;
	public final SimpleCollisionDetector simpleCollisionDetector;
	public final HistoryManager historyManager;
	public final FileManager fileManager;

	private SharedPreferences preferences;
	private TerrainManager terrainManager;
	private BillingManager billingManager;
	private InterstitialAdManager interstitialAdManager;
	private PerspectiveCamera camera;
	private Scene scene;
	private OrbitControls orbitControls;
	private BuildingManager buildingManager;
	private VehicleCreatorManager vehicleCreatorManager;
	private ColorPicker colorPicker;
	private PauseMenu pauseMenu;
	private MainMenu mainMenu;
	private PieceMenu pieceMenu;
	private Piece currentPiece;
	private PieceHelper pieceHelper;
	private SceneThemeHelper sceneThemeHelper;
	private Tool activeTool;
	private VisualGrid visualGrid;
	private OutlinePass outlinePass;
	private CharacterControl characterControl;
	private ControllableCharacter controllableCharacter;
	private CrossfadeView crossfadeView;

	/**
	 * Becomes true at the first onSurfaceChanged, once camera and orbitControls exist; menu, zoom
	 * and highlight methods return early until then.
	 */
	private boolean initialized;
	private boolean characterControlMode;
	/**
	 * ID handed to the next building; clear resets it to 1.
	 */
	private int nextBuildingID;
	/**
	 * Set from load callbacks and consumed once by onDrawFrame, hence volatile.
	 */
	private volatile boolean requestClosePreloaderDialog;

	public MainActivity() {
		preloaderDialog = new PreloaderDialog(this);
		tools = new ArrayAssoc<>();
		controllableVehicles = new ArrayList<>();
		objects = Collections.synchronizedList(new ArrayList<>());
		raycaster = new Raycaster();
		billingProvider = new BillingProvider();
		touchPoint = new TouchPoint();
		simpleCollisionDetector = new SimpleCollisionDetector(this);
		historyManager = new HistoryManager(this);
		fileManager = new FileManager(this);
		initialized = false;
		characterControlMode = false;
		nextBuildingID = 1;
		requestClosePreloaderDialog = false;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_activity);

		MobileAds.initialize(this, initializationStatus -> {
		});

		// These keys name the launchers that AppUtils.startActivityForResult uses later, as
		// SELECT_BUILDING does in onBTBuildingsClick; onDestroy unregisters the same five.
		AppUtils.registerActivityResultLaunchers(this,
			"OPEN_FILE", "APPEND_FILE", "GENERATE_TERRAIN", "SELECT_BUILDING", "SELECT_PHOTO");

		preferences = PreferenceManager.getDefaultSharedPreferences(this);

		crossfadeView = findViewById(R.id.CrossfadeView);
		visualGrid = new VisualGrid(this);

		// Tools must be registered before setDefaultToolSelected below, which reaches the pencil
		// by name.
		tools.put("character_control", new CharacterControlTool(this));
		tools.put("terrain_sculpt", new TerrainSculptTool(this));
		tools.put("cursor_3d", new Cursor3DTool(this));
		tools.put("pencil", new PencilTool(this));
		tools.put("eraser", new EraserTool(this));
		tools.put("paint_bucket", new PaintBucketTool(this));
		tools.put("eyedropper", new EyedropperTool(this));
		tools.put("move", new MoveTool(this));
		tools.put("rotate", new RotateTool(this));
		tools.put("scale", new ScaleTool(this));
		tools.put("sticker", new StickerTool(this));
		tools.put("settings", new SettingsTool(this));
		tools.put("clone", new CloneTool(this));
		tools.put("merge", new MergeTool(this));

		colorPicker = new ColorPicker(this);
		// Copying a color switches straight to the eyedropper without onBTToolClick, so no toolbar
		// button is reselected and no tool gets onChange; camera rotation is switched back on
		// first.
		colorPicker.setOnCopyColorListener(() -> {
			setEnableRotate(true);
			EyedropperTool eyedropperTool = (EyedropperTool) tools.get("eyedropper");
			eyedropperTool.init();
			activeTool = eyedropperTool;
		});
		// Confirming a color while the eraser is active first falls back to the default tool, so
		// the color reaches that tool instead of the eraser; the preview and color button refresh
		// either way.
		colorPicker.setOnConfirmListener(color -> {
			if (activeTool instanceof EraserTool) setDefaultToolSelected();

			if (activeTool != null) {
				activeTool.onPickColor(color);
			}

			updateCurrentPiece(false);
		});

		billingManager = new BillingManager(this, this);

		pieceMenu = new PieceMenu(this);
		pieceHelper = new PieceHelper(this);

		outlinePass = new OutlinePass(false);
		outlinePass.setLineWidth(6.0f);

		// These two calls need the toolbar, the tools, pieceMenu, pieceHelper and colorPicker
		// created above, since updateCurrentPiece reads the picker's current color.
		setDefaultToolSelected();
		setDefaultPieceSelected();

		glView = findViewById(R.id.GLView);
		glView.setAntialias(true);
		glView.setAntialiasSamples(2);
		glView.setRenderContinuously(false);
		renderer = glView.getRenderer();
		// setWorldSize later resets frustums 1 and 2 to these same two distances, in this order.
		renderer.addCullDistance(60000.0f);
		renderer.addCullDistance(20000.0f);

		scene = renderer.getScene();
		SceneUtils.createLights(scene);
		scene.setBackground(new ColorBackground(0xD3D3D3));
		// Fog starts and ends at the same defaults that setWorldSize restores before it applies a
		// smaller world size.
		scene.setFog(new Fog(0xFFFFFF, 60000.0f, 80000.0f));
		pieceHelper.setScene(scene);

		glView.setOnTouchListener(this);
		renderer.setOnDrawFrameListener(this);
		renderer.setOnSurfaceChangedListener(this);
		glView.init();

		sceneThemeHelper = new SceneThemeHelper(this);
		sceneThemeHelper.setCurrentSceneTheme(preferences.getString("scene_theme", "color-1"));
		sceneThemeHelper.requestUpdate();

		// Counts launches up to 101 and then stops writing: a stored 100 becomes 101, after which
		// the check fails. The rating prompt therefore fires on the 10th, 50th and 100th launch
		// counted here.
		int appUsedCount = preferences.getInt("app_used_count", 0);
		if (appUsedCount <= 100) {
			preferences.edit().putInt("app_used_count", ++appUsedCount).apply();
		}

		// When a permission request has just been started, neither dialog opens here; the help
		// dialog then comes from onRequestPermissionsResult if access is granted.
		if (!requestAppPermissions()) {
			if (appUsedCount == 10 || appUsedCount == 50 || appUsedCount == 100) {
				ContentDialog.show(this, ContentDialog.Type.APP_RATING, R.string.msg_ask_to_rate_the_app);
			} else {
				AppHelpDialog.show(this, "tool_button");
			}
		}
	}

	/**
	 * Returns true only when it has just asked for permissions, which tells onCreate to hold back
	 * its dialogs; below Lollipop it returns false without checking anything.
	 */
	private boolean requestAppPermissions() {
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return false;

		// Both permissions must already be granted; if either is missing, both are requested
		// together.
		boolean hasEnoughPermissions = hasWriteExternalStoragePermission() && hasReadExternalStoragePermission();
		if (!hasEnoughPermissions) {
			ActivityCompat.requestPermissions(this, new String[]{
				Manifest.permission.WRITE_EXTERNAL_STORAGE,
				Manifest.permission.READ_EXTERNAL_STORAGE,
			}, PERMISSION_WRITE_EXTERNAL_STORAGE_REQUEST_CODE);
			return true;
		}

		return false;
	}

	private boolean hasWriteExternalStoragePermission() {
		return ContextCompat.checkSelfPermission(this,
			Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	private boolean hasReadExternalStoragePermission() {
		return ContextCompat.checkSelfPermission(this,
			Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED;
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Menus are built on the first onStart and kept across later stop and start cycles.
		if (pauseMenu == null) pauseMenu = new PauseMenu(this);
		if (mainMenu == null) mainMenu = new MainMenu(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Character control is paused and resumed with the activity; the field is null outside
		// that mode.
		if (characterControl != null) {
			characterControl.resume(true);
		}

		// Purchases are queried again on each resume, but only once the billing client reports an
		// OK response code.
		if (billingManager != null && billingManager.getBillingClientResponseCode() == BillingClient.BillingResponseCode.OK) {
			billingManager.queryPurchases();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		if (characterControl != null) {
			characterControl.pause();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		// The preloader is closed on every stop, whatever may still be loading.
		preloaderDialog.close();
	}

	@Override
	protected void onDestroy() {
		// The five keys match those registered in onCreate.
		if (billingManager != null) billingManager.onDestroy();
		AppUtils.unregisterActivityResultLaunchers(
			"OPEN_FILE", "APPEND_FILE", "GENERATE_TERRAIN", "SELECT_BUILDING", "SELECT_PHOTO");

		super.onDestroy();
	}

	@Override
	public void onSurfaceChanged(Viewport viewport) {
		// The first call builds camera, controls and textures; later calls only update the aspect
		// ratio and redraw.
		if (initialized) {
			if (characterControl != null) characterControl.onSurfaceChanged(viewport);

			camera.setAspect(viewport.aspect());
			camera.updateProjectionMatrix();

			render();
		} else {
			// Field of view 45 with near and far planes of 16 and 80000; the far plane equals the
			// default fog end.
			camera = new PerspectiveCamera(45.0f, viewport.aspect(), 16.0f, 80000.0f);
			camera.position.copy(SceneUtils.cameraPosition);

			orbitControls = new OrbitControls(camera);
			// The maximum distance equals the 10000 limit onTouch puts on tap selections.
			orbitControls.setMinDistance(250.0f);
			orbitControls.setMaxDistance(10000.0f);
			// Rotate mode, as setEnableRotate(true) leaves it and the Pan button shows it.
			orbitControls.setEnablePan(false);

			// Both piece textures are uploaded here, once, on the first surface change.
			GLTextures.uploadTexture(pieceHelper.bricksTexture, 0);
			GLTextures.uploadTexture(pieceHelper.tilemapTexture, 0);

			renderer.setCamera(camera);

			// Set only after camera, controls and textures exist, since other methods use camera
			// and orbitControls once it is true.
			initialized = true;

			visualGrid.addToScene();

			Intent intent = getIntent();
			if (intent.hasExtra("filename")) {
				// Opening is posted to the UI thread; when it finishes, the preloader is flagged
				// to close at the next frame.
				runOnUiThread(() -> {
					fileManager.openAsync(intent.getStringExtra("filename"), success -> {
						// As in openFile, the file as opened is the first entry, the one its first
						// action is undone back to.
						historyManager.save(R.string.open);
						requestClosePreloaderDialog = true;
						render();
					});
				});
			} else {
				// The empty scene is the first entry, so the first action can be undone.
				runOnUiThread(() -> historyManager.save(R.string.new_scene));
			}
		}
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		// Only grantResults[0], the write permission in the requested order, decides between the
		// help dialog and the toast.
		if (requestCode == PERMISSION_WRITE_EXTERNAL_STORAGE_REQUEST_CODE) {
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				AppHelpDialog.show(this, "tool_button");
			} else {
				AppUtils.showToast(this, R.string.msg_permission_denied_write_external_storage);
			}
		}
	}

	@Override
	public boolean onTouch(View view, MotionEvent e) {
		// Before the first surface change orbitControls is null, and in character control mode
		// every touch goes to characterControl; either way the event is consumed and no tool sees
		// it.
		if (orbitControls == null || characterControlMode) {
			if (characterControl != null) {
				characterControl.onTouchEvent(e);
			}

			return true;
		}

		// While a building is being placed, its manager takes every touch, and tools and orbit
		// controls are skipped.
		if (buildingManager != null) {
			buildingManager.onTouchEvent(e);
			render();
			return true;
		}
		// The vehicle creator sees the touch but does not stop it; orbit controls and the tool
		// still handle it afterwards.
		if (vehicleCreatorManager != null) {
			vehicleCreatorManager.onTouchEvent(e);
		}

		// Update the active camera control.
		if (null == activeTool || activeTool.isEnableOrbitControls()) {
			orbitControls.onTouchEvent(e);
		}

		// With no active tool, only the camera reacts.
		if (activeTool == null) {
			render();
			return true;
		}

		// The tool sees the raw event before the phase-specific calls below.
		activeTool.onTouchEvent(e);

		switch (e.getAction()) {
			case MotionEvent.ACTION_DOWN:
				touchPoint.start(e);

				// Each gesture starts with orbit controls enabled and no cancelled selection; the
				// tool may change both during the gesture, and ACTION_UP reads the cancel flag.
				activeTool.setEnableOrbitControls(true);
				activeTool.setCancelActionSelection(false);

				// Only these tools get a ray on press; other tools are raycast only on release,
				// and on move only for the move and sculpt tools.
				if (activeTool instanceof TransformControlsTool ||
					activeTool instanceof TerrainSculptTool ||
					activeTool instanceof CloneTool) {
					raycaster.setFromMotionEventAndCamera(e, camera);
					activeTool.onActionDown(raycaster);
				}

				break;

			case MotionEvent.ACTION_POINTER_UP:
			case MotionEvent.ACTION_UP:
				// Orbit controls are switched back on at release, so a tool that turned them off
				// during the gesture does not keep them off.
				activeTool.setEnableOrbitControls(true);

				touchPoint.update(e);
				raycaster.setFromMotionEventAndCamera(e, camera);
				activeTool.onActionUp(raycaster);

				// A selection needs no cancellation and a touch point that did not change between
				// down and up; the hit must also lie within 10000 units, so far objects are not
				// selected.
				if (!activeTool.isCancelActionSelection() && !touchPoint.isChanged()) {
					RaycastHit intersection = raycaster.intersectObjects(objects);
					if (intersection.hasHit && intersection.distance <= 10000) {
						activeTool.onActionSelection(intersection);
					}
				}

				break;

			case MotionEvent.ACTION_MOVE:
				touchPoint.update(e);
				// Only the move and terrain sculpt tools get move updates, and only after the
				// touch point has changed.
				if ((activeTool instanceof MoveTool || activeTool instanceof TerrainSculptTool)
					&& touchPoint.isChanged()) {
					raycaster.setFromMotionEventAndCamera(e, camera);
					activeTool.onActionMove(raycaster);
				}

				break;
		}

		// One frame is requested per handled event; render skips it when frames are not drawn on
		// demand.
		render();

		return true;
	}

	@Override
	public void onBackPressed() {
		// Back goes first to a building in progress, then cancels an eyedropper pick, then to the
		// vehicle creator; only when none takes it does the pause menu open, and the system
		// default runs only if that menu is not built yet.
		if (buildingManager != null) {
			buildingManager.onBackPressed();
		} else if (activeTool instanceof EyedropperTool) {
			((EyedropperTool) activeTool).cancel();
		} else if (vehicleCreatorManager == null || !vehicleCreatorManager.onBackPressed()) {
			if (pauseMenu != null) pauseMenu.show();
			else super.onBackPressed();
		}
	}

	// Helper methods

	public SceneThemeHelper getSceneThemeHelper() {
		return sceneThemeHelper;
	}

	/**
	 * Call to draw the next frame. <strong>Do not abuse</strong> this method.
	 */
	public void render() {
		// Frames are drawn on demand: nothing is requested while all buildings are being saved,
		// while the view renders continuously, or in character control mode.
		if (!fileManager.isSavingAllBuildings() && !glView.isRenderContinuously() && !characterControlMode) {
			glView.requestRender();
		}
	}

	/**
	 * Call to clear all pieces and the terrain from the scene.
	 */
	public synchronized void clear() {
		clear(true);
	}

	/**
	 * Call to clear all pieces and the terrain from the scene.
	 */
	public synchronized void clear(boolean resetAll) {
		// With resetAll false the history, current file, world size, grid, camera and redraw are
		// left alone; tools, vehicles, terrain and pieces are still cleared.
		nextBuildingID = 1;
		if (resetAll) historyManager.clear();
		controllableVehicles.clear();

		for (int i = 0; i < tools.size(); i++) {
			tools.valueAt(i).onClear();
		}

		if (hasTerrain()) {
			terrainManager.destroy();
			terrainManager = null;
		}

		PieceView pieceView;
		// Walks backwards so removing index i leaves the indices still to visit unchanged; entries
		// that are not pieces stay in the list.
		for (int i = objects.size() - 1; i >= 0; i--) {
			Object3D object = objects.get(i);
			if (PieceHelper.isPiece(object)) {
				pieceView = (PieceView) object.getTag();
				DecalUtils.removeFrom(pieceView);

				// Pieces drawn through an instanced mesh have no mesh of their own in the scene;
				// their instances go with clearInstancedMeshes below.
				if (!pieceView.useInstancedMesh) scene.removeChild(pieceView.viewMesh);
				objects.remove(i);

				// While a vehicle test is running, pieces leave the scene but are not destroyed.
				if (!isVehicleCreatorMode() || !vehicleCreatorManager.isTestingVehicle()) {
					pieceView.piece.onDestroy(pieceView);
				}
			}
		}

		pieceHelper.clearInstancedMeshes();

		if (resetAll) {
			fileManager.setCurrentFile(null);
			// Runs after the terrain is gone, so hasTerrain is false and the grid falls back to
			// its default size.
			setWorldSize(0);
			visualGrid.expand();

			if (orbitControls != null) {
				orbitControls.reset();
			}

			render();
		}
	}

	/**
	 * Linear search by uniqueId; returns null when no vehicle matches.
	 */
	public ControllableVehicle getControllableVehicleById(String id) {
		for (ControllableVehicle controllableVehicle : controllableVehicles) {
			if (controllableVehicle.uniqueId.equals(id)) {
				return controllableVehicle;
			}
		}
		return null;
	}

	public void setDefaultToolSelected() {
		LinearLayout llToolbar = findViewById(R.id.LLToolbar);
		// Relies on a toolbar view tagged tool_pencil; selecting it takes the same path as a tap
		// on that button.
		View pencilToolButton = llToolbar.findViewWithTag("tool_pencil");
		onBTToolClick(pencilToolButton);
	}

	public void setDefaultPieceSelected() {
		currentPiece = pieceHelper.getPieceByName("brick-2x2x2");

		pieceMenu.reset();
		updateCurrentPiece(false);
	}

	public void onBTMenuClick(View view) {
		// Ignored before the first surface change and during character control; in vehicle creator
		// mode its own menu replaces the main menu.
		if (!initialized || characterControlMode) return;

		if (isVehicleCreatorMode()) {
			vehicleCreatorManager.getMenu().show();
		} else {
			mainMenu.show();
		}
	}

	public void onBTBuildingsClick(View view) {
		if (!initialized || characterControlMode) return;
		// Any tool other than the 3D cursor is reset to the pencil before the building list opens.
		if (!(activeTool instanceof Cursor3DTool)) setDefaultToolSelected();

		Intent intent = new Intent(this, BuildingsActivity.class);
		intent.putExtra("no_ads_purchased", billingProvider.isNoAdsPurchased());
		intent.putExtra("premium_pack_1_purchased", billingProvider.isPremiumPack1Purchased());
		final MainActivity activity = this;

		AppUtils.startActivityForResult("SELECT_BUILDING", intent, data -> {
			String action = data.getAction();

			if (action.equals(ACTION_START_BUILDING)) {
				// A second building is refused while one is still in progress; this is the only
				// false return.
				if (buildingManager != null) return false;

				Building building = new Building(data.getIntExtra("id", 0), data.getStringExtra("category"));
				// The field is assigned before loading starts, so onTouch and onDrawFrame route to
				// the new manager at once.
				AsyncLoader.load(buildingManager = new BuildingManager(activity, building));
			} else if (action.equals(ACTION_TEST_VEHICLE)) {
				// The vehicle is flagged as a temporary test, so leaving the test later drops the
				// vehicle creator and reopens this building list through
				// setVehicleCreatorManager(null).
				preloaderDialog.show();

				VehicleCreatorManager vehicleCreatorManager = new VehicleCreatorManager(activity);
				vehicleCreatorManager.setFilename(data.getStringExtra("filename"));
				vehicleCreatorManager.setStageId(data.getStringExtra("stage_id"));
				vehicleCreatorManager.setTemporaryTest(true);
				setVehicleCreatorManager(vehicleCreatorManager);
			}

			return true;
		});
	}

	public void onBTTestVehicleClick(View view) {
		if (!initialized) return;
		if (vehicleCreatorManager != null) {
			vehicleCreatorManager.showStageSelectDialog();
		}
	}

	public void onBTBuoyancyClick(View view) {
		if (vehicleCreatorManager == null) return;
		vehicleCreatorManager.showBuoyancyPopupWindow(view);
	}

	/**
	 * Recurses into nested groups and clears selection only on leaf views whose tag starts with
	 * tool_; group views themselves are never deselected.
	 */
	private void deselectAllTools(ViewGroup viewGroup) {
		View childView;

		for (int index = 0; index < viewGroup.getChildCount(); index++) {
			childView = viewGroup.getChildAt(index);

			if (childView instanceof ViewGroup) {
				deselectAllTools((ViewGroup) childView);
				continue;
			}

			if (childView.getTag() != null && childView.getTag().toString().startsWith("tool_")) {
				childView.setSelected(false);
			}
		}
	}

	public void onBTToolClick(View view) {
		LinearLayout llToolbar = findViewById(R.id.LLToolbar);
		deselectAllTools(llToolbar);

		view.setSelected(true);

		// The tag minus tool_ is the key into tools, so tool_paint_bucket becomes paint_bucket.
		String toolName = view.getTag().toString().replace("tool_", "");
		Tool lastTool = activeTool;

		activeTool = tools.get(toolName);
		activeTool.setupToolOptions(toolName);

		// Every tool, the old and new active ones included, is told of the switch; on the first
		// call from onCreate lastTool is null.
		for (int i = 0; i < tools.size(); i++) {
			Tool tool = tools.valueAt(i);
			tool.onChange(lastTool, activeTool);
		}
	}

	public void onBTZoomInClick(View view) {
		if (initialized && !characterControlMode) {
			orbitControls.zoomIn();
			render();
		}
	}

	public void onBTZoomOutClick(View view) {
		if (initialized && !characterControlMode) {
			orbitControls.zoomOut();
			render();
		}
	}

	public void onBTEnablePanClick(View view) {
		if (orbitControls == null) return;
		// Toggles pan and rotate: a selected button means pan is on, so passing true switches to
		// rotate and the button then shows pan off; an unselected button passes false and turns
		// pan on.
		setEnableRotate(view.isSelected());
		view.setSelected(orbitControls.isEnablePan());
	}

	public void onBTPieceMenuClick(View view) {
		if (initialized && !characterControlMode) {
			pieceMenu.show();
		}
	}

	public void onBTShowColorPickerClick(View view) {
		if (initialized && !characterControlMode) {
			colorPicker.show();
		}
	}

	public void setEnableRotate(boolean enableRotate) {
		if (orbitControls == null) return;

		// Pan and rotate are always set opposite each other, and the Pan button, when present in
		// the layout, is kept in step.
		orbitControls.setEnablePan(!enableRotate);
		orbitControls.setEnableRotate(enableRotate);

		View BTEnablePan = findViewById(R.id.BTEnablePan);
		if (BTEnablePan != null) {
			BTEnablePan.setSelected(orbitControls.isEnablePan());
		}
	}

	public boolean isCharacterControlMode() {
		return characterControlMode;
	}

	public void setCharacterControlMode(boolean activate) {
		if (activate) {
			// Entering twice is ignored. The mode flag is set at once, so touches reach the new
			// characterControl even before its asynchronous load, which starts only once the
			// crossfade has animated in.
			if (characterControlMode) return;
			mainMenu.hide();

			characterControl = new CharacterControl(this);
			crossfadeView.animateIn(() -> AsyncLoader.load(characterControl));
			characterControlMode = true;
		} else {
			// Leaving restores the toolbars, hides the HUD, returns the scene camera and shows the
			// character mesh again, so controllableCharacter must be set by then.
			findViewById(R.id.LLToolbarLeft).setVisibility(View.VISIBLE);
			findViewById(R.id.LLToolbarRight).setVisibility(View.VISIBLE);
			findViewById(R.id.FLCharacterControlHUD).setVisibility(View.GONE);
			visualGrid.expand();

			renderer.setCamera(camera);
			orbitControls.reset();
			controllableCharacter.mesh.setVisible(true);

			characterControl = null;
			controllableCharacter = null;
			characterControlMode = false;

			// A kept vehicle only needs the preloader closed on the next frame, while a temporary
			// test also drops the manager, which reopens the building list.
			if (isVehicleCreatorMode()) {
				boolean temporaryTest = vehicleCreatorManager.isTemporaryTest();
				vehicleCreatorManager.onExitVehicleTestMode();

				if (!temporaryTest) {
					requestClosePreloaderDialog = true;
				} else {
					setVehicleCreatorManager(null);
				}
			}

			if (activeTool instanceof CharacterControlTool) {
				((CharacterControlTool) activeTool).createTargetButtons();
			}

			render();
		}
	}

	public void setVehicleCreatorManager(VehicleCreatorManager manager) {
		// A new manager is initialized at once; passing null destroys the current one, so a
		// manager must exist then.
		if (manager != null) {
			vehicleCreatorManager = manager;
			vehicleCreatorManager.init();
		} else {
			boolean lastTemporaryTest = vehicleCreatorManager.isTemporaryTest();
			vehicleCreatorManager.destroy();
			vehicleCreatorManager = null;

			render();

			if (lastTemporaryTest) {
				onBTBuildingsClick(null);
			}
		}
	}

	public VehicleCreatorManager getVehicleCreatorManager() {
		return vehicleCreatorManager;
	}

	public CrossfadeView getCrossfadeView() {
		return crossfadeView;
	}

	public ControllableCharacter getControllableCharacter() {
		return controllableCharacter;
	}

	public CharacterControl getCharacterControl() {
		return characterControl;
	}

	public void setControllableCharacter(ControllableCharacter controllableCharacter) {
		this.controllableCharacter = controllableCharacter;
	}

	public SharedPreferences getPreferences() {
		return preferences;
	}

	public int getNextBuildingID() {
		return nextBuildingID;
	}

	public void setNextBuildingID(int nextBuildingID) {
		this.nextBuildingID = nextBuildingID;
	}

	public void setBuildingManager(BuildingManager buildingManager) {
		this.buildingManager = buildingManager;
	}

	public boolean hasObjects() {
		// A set terrain manager counts even when destroyed, unlike hasTerrain; otherwise objects
		// must hold more than one entry.
		return terrainManager != null || objects.size() > 1;
	}

	public void setTerrainManager(TerrainManager terrainManager) {
		this.terrainManager = terrainManager;
	}

	public TerrainManager getTerrainManager() {
		return terrainManager;
	}

	public BillingManager getBillingManager() {
		return billingManager;
	}

	public PauseMenu getPauseMenu() {
		return pauseMenu;
	}

	public PerspectiveCamera getCamera() {
		return camera;
	}

	public Scene getScene() {
		return scene;
	}

	public OrbitControls getOrbitControls() {
		return orbitControls;
	}

	public ColorPicker getColorPicker() {
		return colorPicker;
	}

	public PieceHelper getPieceHelper() {
		return pieceHelper;
	}

	public void setCurrentPiece(Piece piece) {
		currentPiece = piece;
	}

	public Piece getCurrentPiece() {
		return currentPiece;
	}

	public void setVisualGrid(VisualGrid visualGrid) {
		this.visualGrid = visualGrid;
	}

	public VisualGrid getVisualGrid() {
		return visualGrid;
	}

	public Tool getActiveTool() {
		return activeTool;
	}

	public synchronized void setActiveTool(Tool activeTool) {
		this.activeTool = activeTool;
	}

	public PieceMenu getPieceMenu() {
		return pieceMenu;
	}

	public boolean hasTerrain() {
		return terrainManager != null && !terrainManager.isDestroyed();
	}

	public boolean isVehicleCreatorMode() {
		return vehicleCreatorManager != null;
	}

	public synchronized void setRequestClosePreloaderDialog(boolean requestClosePreloaderDialog) {
		this.requestClosePreloaderDialog = requestClosePreloaderDialog;
	}

	/**
	 * Counts only entries PieceHelper recognizes as pieces; other objects in the list are skipped.
	 */
	public int getPieceCount() {
		int pieceCount = 0;
		for (Object3D object : objects) {
			if (PieceHelper.isPiece(object)) {
				pieceCount++;
			}
		}
		return pieceCount;
	}

	/**
	 * Refreshes the piece preview and color button; with openPieceSettings true, a configurable
	 * piece either opens its content dialog or, when it uses the settings tool without that
	 * dialog, is reset.
	 */
	public void updateCurrentPiece(boolean openPieceSettings) {
		ImageView IVPiece = findViewById(R.id.IVPiece);
		IVPiece.setImageBitmap(currentPiece.getImage());

		ColorButton colorButton = findViewById(R.id.ColorButton);
		colorButton.setInnerColor(colorPicker.getCurrentColor());

		if (openPieceSettings && currentPiece instanceof ConfigurablePiece) {
			ConfigurablePiece configurablePiece = (ConfigurablePiece) currentPiece;

			if (configurablePiece.isUseSettingsTool() && !configurablePiece.isShowContentDialogOnPieceSelection()) {
				configurablePiece.reset();
			}

			if (configurablePiece.isShowContentDialogOnPieceSelection()) {
				final ContentDialog contentDialog = configurablePiece.createContentDialog(this, null);
				contentDialog.show();
			}
		}
	}

	public int[] getColors() {
		int primaryColor = colorPicker.getPrimaryColor();
		int secondaryColor = colorPicker.getSecondaryColor();

		// A secondary color of 0 means none: a primary p with secondary 0 yields {p}, and with a
		// nonzero secondary s yields {p, s}.
		if (secondaryColor != 0) {
			return new int[]{primaryColor, secondaryColor};
		} else {
			return new int[]{primaryColor};
		}
	}

	public void loadInterstitialAdManager() {
		// Created and loaded only once; the no-ads purchase is read at that moment only.
		if (interstitialAdManager == null) {
			interstitialAdManager = new InterstitialAdManager(this);
			interstitialAdManager.setEnabled(!billingProvider.isNoAdsPurchased());
			interstitialAdManager.load();
		}
	}

	public InterstitialAdManager getInterstitialAdManager() {
		loadInterstitialAdManager();
		return interstitialAdManager;
	}

	public void setWorldSize(int size) {
		// Each call first restores the default fog and cull distances, then tightens them only for
		// a positive size below 60000.
		Fog fog = scene.getFog();
		fog.setStart(60000.0f);
		fog.setEnd(80000.0f);
		renderer.getFrustumAt(1).setCullDistance(60000.0f);
		renderer.getFrustumAt(2).setCullDistance(20000.0f);

		if (size > 0) {
			// The grid is rebuilt only for a new size, but the effects shrink again for any size.
			if (visualGrid.getSize() != size) {
				visualGrid.setSize(size);
				visualGrid.update();
			}

			// Update visual effects
			if (size < 60000) {
				// For size 20000 the fog runs from 20000 to 27000, frustum 1 culls at 20000 and
				// frustum 2 at 5000; at 60000 or more the defaults stay.
				fog.setStart(size);
				fog.setEnd(size * 1.35f);
				renderer.getFrustumAt(1).setCullDistance(size);
				renderer.getFrustumAt(2).setCullDistance((int) (size * 0.25f));
			}
		} else {
			// A size of zero or less picks 116608 when terrain exists and the default 512 otherwise.
			visualGrid.setSize(hasTerrain() ? 116608 : VisualGrid.DEFAULT_SIZE);
			visualGrid.update();
		}
	}

	// OnDrawFrameListener interface implementation.

	@Override
	public synchronized void onDrawFrame(Clock clock) {
		// Synchronized on the activity, like clear, setActiveTool and the highlight methods, so a
		// frame does not run while one of them holds the lock.
		float delta = clock.getDeltaTime();

		orbitControls.update();

		// Tools get this per-frame hook only in on-demand rendering.
		if (!glView.isRenderContinuously() && activeTool != null) {
			activeTool.onRender();
		}

		if (characterControlMode && characterControl != null) {
			// Theme animation stops while character control is paused, but the control itself is
			// still updated.
			if (characterControl.getState() != CharacterControl.State.PAUSED) {
				sceneThemeHelper.animate(delta);
			}

			characterControl.update(delta);
		}

		if (hasTerrain()) {
			terrainManager.update(delta);
		}

		if (buildingManager != null) {
			buildingManager.update(delta);
		}

		// Clearing the flag before scheduling means each request closes the dialog once, however
		// many frames follow.
		if (requestClosePreloaderDialog) {
			requestClosePreloaderDialog = false;

			// Execute at the end of the current frame
			renderer.runOnEndDrawFrame(preloaderDialog::closeOnUiThread);
		}
	}

	// BillingManager.BillingUpdatesListener interface implementation.

	@Override
	public void onPurchaseCompleted() {
		// The piece menu is marked for rebuilding so purchased content can show in it.
		pieceMenu.setNeedsUpdate(true);
		AppUtils.showToast(this, R.string.thank_you_for_your_purchase);
	}

	@Override
	public void onPurchasesUpdated(List<Purchase> purchases) {
		for (Purchase purchase : purchases) {
			// Only purchases in the PURCHASED state count; each known SKU sets its flag, and
			// nothing here clears a flag.
			if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) continue;
			String sku = purchase.getSku();

			if (sku.equals("no_ads")) {
				billingProvider.setNoAdsPurchased(true);
			} else if (sku.equals("premium_pack_1")) {
				billingProvider.setPremiumPack1Purchased(true);
			}
		}
	}

	public synchronized void setObjectHighlight(Object3D object, int color) {
		setObjectHighlight(object, color, true);
	}

	/**
	 * With removeAllSelected false earlier outlines stay, so several objects can be outlined in
	 * their own colors; the pass is added to post-processing on each call.
	 */
	public synchronized void setObjectHighlight(Object3D object, int color, boolean removeAllSelected) {
		if (!initialized) return;

		if (removeAllSelected) {
			outlinePass.removeAllSelectedObjects();
		}

		outlinePass.addSelectedObject(object, color);
		renderer.getPostProcessManager().addPass(outlinePass);
	}

	public synchronized void setObjectHighlight(InstancedMesh instancedMesh, int instanceId, int color) {
		setObjectHighlight(instancedMesh, instanceId, color, true);
	}

	/**
	 * Same as the object overload, but outlines one instance of an instanced mesh by its ID.
	 */
	public synchronized void setObjectHighlight(InstancedMesh instancedMesh, int instanceId, int color, boolean removeAllSelected) {
		if (!initialized) return;

		if (removeAllSelected) {
			outlinePass.removeAllSelectedObjects();
		}

		outlinePass.addSelectedObject(instancedMesh, instanceId, color);
		renderer.getPostProcessManager().addPass(outlinePass);
	}

	/**
	 * Clears every outline and takes the pass out of post-processing.
	 */
	public synchronized void removeObjectHighlight() {
		if (!initialized) return;

		outlinePass.removeAllSelectedObjects();
		renderer.getPostProcessManager().removePass(outlinePass);
	}

	// Open Activity Tasks

	public void openFile(Intent data) {
		boolean isVehicle = data.getBooleanExtra("is_vehicle", false);
		setDefaultToolSelected();

		// A vehicle file goes to a new vehicle creator instead of the file manager, and no history
		// entry is saved for it here.
		if (isVehicle) {
			VehicleCreatorManager vehicleCreatorManager = new VehicleCreatorManager(this);
			vehicleCreatorManager.setFilename(data.getStringExtra("filename"));
			setVehicleCreatorManager(vehicleCreatorManager);
		} else {
			fileManager.openAsync(data.getStringExtra("filename"), success -> {
				historyManager.save(R.string.open);
				requestClosePreloaderDialog = true;
				render();
			});
		}
	}

	public void appendFile(Intent data) {
		// The tool is reset even when a building in progress makes this method return early.
		if (!(activeTool instanceof Cursor3DTool)) setDefaultToolSelected();

		boolean isVehicle = data.getBooleanExtra("is_vehicle", false);

		if (buildingManager != null) return;
		// The file is loaded as a user-owned building, with the category chosen by the is_vehicle
		// extra.
		Building building = new Building(isVehicle ? "user-vehicle" : "user-building");
		building.setFilename(data.getStringExtra("filename"));
		building.setBelongsToUser(true);
		AsyncLoader.load(buildingManager = new BuildingManager(this, building));
	}

	public void createTerrainManager(Intent data) {
		setDefaultToolSelected();
		// clear wipes the history and the scene first, so the terrain save below becomes the first
		// undo entry.
		clear();

		int[] heightMap = data.getIntArrayExtra("heightMap");
		int[] colors = data.getIntArrayExtra("colors");
		// Missing extras fall back to an element size of 512, a maximum height of 12000 and
		// visible water.
		int size = data.getIntExtra("elementSize", 512);
		int maxHeight = data.getIntExtra("maxHeight", 12000);
		boolean showWater = data.getBooleanExtra("showWater", true);

		JSONArray scatterMeshes = null;
		// A malformed scatterMeshes string is ignored and scatterMeshes stays null.
		try {
			if (data.hasExtra("scatterMeshes")) {
				scatterMeshes = new JSONArray(data.getStringExtra("scatterMeshes"));
			}
		} catch (JSONException ignored) {

		}

		terrainManager = new TerrainManager(this, heightMap, colors, size, maxHeight, showWater, scatterMeshes);
		// Runs after terrainManager is set, so hasTerrain is true when setWorldSize picks the grid
		// size.
		setWorldSize(0);
		historyManager.save(R.string.terrain_generator);
	}
}
