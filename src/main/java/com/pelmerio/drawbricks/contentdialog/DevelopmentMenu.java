/*
 * A menu dialog of developer actions. create attaches one shared click listener to each
 * CustomTextView directly inside the menu list. The listener switches on the clicked view's id,
 * starts the chosen action and then dismisses the menu. Export actions report back through
 * onPostExecute, since this class is the FileManager task listener; it closes the activity's
 * preloader and shows a toast when the export succeeded.
 */
package com.pelmerio.drawbricks.contentdialog;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;

import com.pelmerio.bricks3dengine.core.AppUtils;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.bricks3dengine.widget.CustomTextView;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.PieceImageGeneratorActivity;
import com.pelmerio.drawbricks.R;
import com.pelmerio.drawbricks.app.DevelopmentUtils;
import com.pelmerio.drawbricks.app.PreloaderDialog;
import com.pelmerio.drawbricks.file.FileManager;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DevelopmentMenu extends ContentDialog implements FileManager.OnFileActionTaskListener {
    private final MainActivity activity;

    public DevelopmentMenu(MainActivity activity) {
        super(activity, R.layout.development_menu);
        this.activity = activity;
        // The constructor runs create itself, so the items are wired before the caller shows the
        // dialog.
        create();
    }

    @Override
    public void create() {
        View.OnClickListener onClickListener = (view) -> {
            int viewId = view.getId();
            switch (viewId) {
                case R.id.MIExportCharacter: {
                    activity.fileManager.exportCharacterAsync(this);
                    break;
                }
                case R.id.MIExportSceneJSON:
                case R.id.MIExportSceneOBJ: {
                    // Both scene exports share one file-name prompt; the format comes from the
                    // clicked id, so the OBJ item passes "OBJ" and the JSON item passes "JSON".
                    show(activity, ContentDialog.Type.PROMPT, "File name:", (value) -> {
                        String format = viewId == R.id.MIExportSceneOBJ ? "OBJ" : "JSON";
                        activity.fileManager.exportSceneAsync(value.toString(), format, this);
                        return true;
                    });
                    break;
                }
                case R.id.MISaveAllBuildings: {
                    show(activity, ContentDialog.Type.CONFIRM, R.string.are_you_sure_you_want_to_continue,
                            (value) -> {
                                activity.fileManager.saveAllBuildings();
                                return true;
                            });
                    break;
                }
                case R.id.MIPieceImageGenerator:
                    activity.startActivity(new Intent(activity, PieceImageGeneratorActivity.class));
                    break;
                case R.id.MISceneInfo:
                    new SceneInfoDialog(activity).show();
                    break;
                case R.id.MIGenerateMaze: {
                    // The preloader is shown on the UI thread, but the maze is built on a separate
                    // worker thread, which is why the preloader is closed with closeOnUiThread.
                    PreloaderDialog preloaderDialog = new PreloaderDialog(activity);
                    preloaderDialog.show();

                    ExecutorService single = Executors.newSingleThreadExecutor();
                    single.execute(() -> {
                        DevelopmentUtils.generateMaze(activity);
                        preloaderDialog.closeOnUiThread();
                    });
                    // The thread ends once the maze is generated.
                    single.shutdown();
                    break;
                }
            }
            // Runs for every item right after its action starts, so prompts, confirmations and
            // background work go on after the menu has closed.
            dismiss();
        };

        LinearLayout menuList = findViewById(R.id.LLMenuList);
        // Only direct children of the list that are CustomTextView get the listener; any other
        // child stays unclickable through this menu.
        for (int i = 0; i < menuList.getChildCount(); i++) {
            View child = menuList.getChildAt(i);
            if (child instanceof CustomTextView) {
                child.setOnClickListener(onClickListener);
            }
        }

        created = true;
    }

    @Override
    public void onPostExecute(boolean success) {
        // The preloader is closed whether or not the export succeeded; only the toast depends on
        // success.
        activity.preloaderDialog.close();
        if (success) {
            AppUtils.showToast(activity, R.string.successfully_saved_file);
        }
    }
}
