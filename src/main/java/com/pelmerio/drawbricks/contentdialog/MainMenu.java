/*
 * Main menu dialog of the editor. create puts a single click listener on the views of both the
 * menu list and the quick menu, loads the ad view and marks the dialog created. Each click
 * dispatches on the view id to an action on the MainActivity, then dismisses the menu. These
 * actions cover file open and append through activity results, save and share, tool screens and
 * dialogs, the store, undo and redo history, and the camera. show refreshes its state each time
 * the menu opens: it hides the ad area once the no-ads purchase is owned and enables the history
 * buttons from the history manager.
 */
package com.pelmerio.drawbricks.contentdialog;

import android.content.Intent;
import android.view.View;

import com.android.billingclient.api.BillingClient;
import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.TerrainGeneratorActivity;
import com.pelmerio.drawbricks.UserGalleryActivity;
import com.pelmerio.drawbricks.billing.BillingConstants;
import com.pelmerio.drawbricks.vehiclecreator.VehicleCreatorManager;

public class MainMenu extends CustomContentDialog {

    private final MainActivity activity;

    public MainMenu(MainActivity activity) {
        super(activity, R.layout.main_menu, true);
        this.activity = activity;
        create();
    }

    @Override
    public void create() {
        View.OnClickListener onClickListener = (view -> {
            switch (view.getId()) {
                case R.id.MIAbout: {
                    new AboutDialog(activity).show();
                    break;
                }
                case R.id.MIClear: {
                    // Clearing happens only after confirmation. The default tool is selected
                    // first, then the scene is emptied and the new state is recorded.
                    show(activity, ContentDialog.Type.CONFIRM, R.string.do_you_want_to_clear_all_pieces, (value) -> {
                        activity.setDefaultToolSelected();
                        activity.clear();
                        // The empty scene starts the history again, as at the app's start.
                        activity.historyManager.save(R.string.new_scene);
                        return true;
                    });
                    break;
                }
                case R.id.MIOpen: {
                    Intent openFileIntent = new Intent(activity, UserGalleryActivity.class);
                    // Open and Append launch the same gallery activity, differing only in the
                    // intent action and the request key. Each result is handed back to the
                    // matching activity method through its callback.
                    openFileIntent.setAction("open_file");

                    AppUtils.startActivityForResult("OPEN_FILE", openFileIntent, (resultIntent) -> {
                        activity.openFile(resultIntent);
                        return true;
                    });
                    break;
                }
                case R.id.MIAppend: {
                    Intent appendFileIntent = new Intent(activity, UserGalleryActivity.class);
                    appendFileIntent.setAction("append_file");

                    AppUtils.startActivityForResult("APPEND_FILE", appendFileIntent, (resultIntent) -> {
                        activity.appendFile(resultIntent);
                        return true;
                    });
                    break;
                }
                case R.id.MISave: {
                    // Switches to the default tool before the asynchronous save starts. The
                    // callback closes the activity's preloader and shows the success toast only
                    // when the save worked.
                    activity.setDefaultToolSelected();
                    activity.fileManager.saveAsync((success) -> {
                        activity.preloaderDialog.close();
                        if (success) {
                            AppUtils.showToast(activity, R.string.successfully_saved_file);
                        }
                    });
                    break;
                }
                case R.id.MIShare: {
                    activity.fileManager.share();
                    break;
                }
                case R.id.MITerrainGenerator: {
                    AppUtils.startActivityForResult("GENERATE_TERRAIN",
                            new Intent(activity, TerrainGeneratorActivity.class), (resultIntent) -> {
                                // The returned intent is passed straight to the activity, which
                                // builds the terrain from it.
                                activity.createTerrainManager(resultIntent);
                                return true;
                            });
                    break;
                }
                case R.id.MICreateVehicle:
                    activity.setVehicleCreatorManager(new VehicleCreatorManager(activity));
                    break;
                case R.id.MIDevelopmentMenu:
                    new DevelopmentMenu(activity).show();
                    break;
                case R.id.MISceneTheme:
                    new SceneThemeDialog(activity, activity.getSceneThemeHelper()).show();
                    break;
                case R.id.MIStore: {
                    // The preloader stays up while SKU details are fetched and is closed in the
                    // callback in every case. A non-OK response shows the unavailable toast. An OK
                    // response with a null or empty list shows nothing, and any other list opens
                    // the store.
                    activity.preloaderDialog.show();

                    activity.getBillingManager().querySkuDetailsAsync(BillingConstants.skuList, (billingResult, skuDetailsList) -> {
                        activity.preloaderDialog.close();

                        if (billingResult.getResponseCode() != BillingClient.BillingResponseCode.OK) {
                            AppUtils.showToast(activity, R.string.store_unavailable);
                        } else if (skuDetailsList != null && skuDetailsList.size() > 0) {
                            new StoreDialog(activity, skuDetailsList).show();
                        }
                    });
                    break;
                }
                case R.id.MIHelp: {
                    // Passes false so that the help is always shown from this menu and closing it
                    // never hides it elsewhere.
                    AppHelpDialog.show(activity, "tool_button", false);
                    break;
                }
                case R.id.BTUndo:
                    activity.historyManager.undo();
                    break;
                case R.id.BTRedo:
                    activity.historyManager.redo();
                    break;
                case R.id.BTHistory:
                    new HistoryDialog(activity).show();
                    break;
                case R.id.BTResetView: {
                    // Resets the orbit camera, then renders so that the scene is drawn from the
                    // reset view.
                    activity.getOrbitControls().reset();
                    activity.render();
                    break;
                }
            }

            // Reached for every click, including ids that match no case, so any tap closes the
            // menu.
            dismiss();
        });

        setViewsOnClickListener(findViewById(R.id.LLMenuList), onClickListener);
        setViewsOnClickListener(findViewById(R.id.LLQuickMenu), onClickListener);

        loadAdView();
        created = true;
    }

    @Override
    public void show() {
        // Checked on every show, so a purchase made while the app is running takes effect the next
        // time the menu opens.
        if (activity.billingProvider.isNoAdsPurchased()) {
            findViewById(R.id.LLAdContainer).setVisibility(View.GONE);
        }

        // Recomputed on each show because the history changes while the menu is closed; history is
        // enabled whenever the history manager is not empty.
        AppUtils.setButtonEnabled(findViewById(R.id.BTUndo), activity.historyManager.canUndo());
        AppUtils.setButtonEnabled(findViewById(R.id.BTRedo), activity.historyManager.canRedo());
        AppUtils.setButtonEnabled(findViewById(R.id.BTHistory), !activity.historyManager.isEmpty());

        super.show();
    }
}
