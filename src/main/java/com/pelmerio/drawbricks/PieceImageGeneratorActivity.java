package com.pelmerio.drawbricks;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.pelmerio.bricks3dengine.GLView;
import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.core.AsyncLoader;
import com.pelmerio.bricks3dengine.core.FileUtils;
import com.pelmerio.bricks3dengine.core.ImageUtils;
import com.pelmerio.bricks3dengine.core.Viewport;
import com.pelmerio.bricks3dengine.lights.AmbientLight;
import com.pelmerio.bricks3dengine.lights.HemisphereLight;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.postprocessing.EdgeDetectionPass;
import com.pelmerio.bricks3dengine.postprocessing.SSAOPass;
import com.pelmerio.bricks3dengine.renderer.GLRenderer;
import com.pelmerio.bricks3dengine.renderer.GLTextures;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.drawbricks.app.PreloaderDialog;
import com.pelmerio.drawbricks.app.SceneUtils;
import com.pelmerio.drawbricks.file.FileManager;
import com.pelmerio.drawbricks.piece.BallSoccerPiece;
import com.pelmerio.drawbricks.piece.CharacterPiece;
import com.pelmerio.drawbricks.piece.CurvedSidePiece;
import com.pelmerio.drawbricks.piece.CurvedWedgePiece;
import com.pelmerio.drawbricks.piece.FloorPiece;
import com.pelmerio.drawbricks.piece.FlowerPiece;
import com.pelmerio.drawbricks.piece.ModelPiece;
import com.pelmerio.drawbricks.piece.Piece;
import com.pelmerio.drawbricks.piece.PieceHelper;
import com.pelmerio.drawbricks.piece.SlopeSidePiece;
import com.pelmerio.drawbricks.piece.WingPiece;
import com.pelmerio.drawbricks.widget.ImageAdapter;

import java.io.File;
import java.util.ArrayList;

/**
 * Renders every piece alone and saves a 144×144 PNG named "<id>.png" into the piece image
 * directory. The directory is cleared before each run.
 */
public class PieceImageGeneratorActivity extends BaseActivity implements GLRenderer.OnSurfaceChangedListener {
    /**
     * Equals (1280, 768, 1280), about 1966 units from the origin.
     */
    private final Vector3 cameraPosition = new Vector3(32 * 40, 48 * 16, 32 * 40);
    private PieceHelper pieceHelper;
    private PerspectiveCamera camera;
    private final PreloaderDialog preloaderDialog = new PreloaderDialog(this, true);
    private Scene scene;
    private String logMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.piece_image_generator_activity);

        pieceHelper = new PieceHelper(this);
        // Each piece gets its own mesh here instead of sharing instanced meshes.
        pieceHelper.setUseInstancedMesh(false);

        glView = findViewById(R.id.GLView);
        // Frames are not drawn continuously. Images come only from the generateBitmap calls.
        glView.setRenderContinuously(false);
        glView.setAntialias(true);
        glView.setAntialiasSamples(4);
        renderer = glView.getRenderer();

        scene = renderer.getScene();

        renderer.setClearColor(0x474747);
        renderer.setOnSurfaceChangedListener(this);

        EdgeDetectionPass edgeDetectionPass = new EdgeDetectionPass();
        edgeDetectionPass.setColor(0x333333);
        edgeDetectionPass.setLineWidth(0.25f);
        renderer.getPostProcessManager().addPass(edgeDetectionPass);

        SSAOPass ssaoPass = new SSAOPass(32);
        ssaoPass.setDownsampleRatio(1);
        ssaoPass.setPower(0.4f);
        ssaoPass.setMinZ(0.0001f);
        renderer.getPostProcessManager().addPass(ssaoPass);

        glView.init();
    }

    @Override
    public void onSurfaceChanged(Viewport viewport) {
        // A narrow 5° view from about 1966 units away gives a nearly flat projection. The far
        // plane of 50000 covers that distance.
        camera = new PerspectiveCamera(5f, viewport.aspect(), 2, 50000);
        camera.position.copy(cameraPosition);
        camera.lookAt(scene.position);

        GLTextures.uploadTexture(pieceHelper.bricksTexture, 0);
        GLTextures.uploadTexture(pieceHelper.tilemapTexture, 0);

        // The lights go in on the first surface only, so a later change does not add more.
        if (renderer.getCamera() == null) {
            scene.addChild(new AmbientLight(0x606060));

            HemisphereLight hemisphereLight = new HemisphereLight(0xFFFFFF, 0x000000, 0.8f);
            hemisphereLight.position.copy(SceneUtils.lightPosition);
            scene.addChild(hemisphereLight);
        }

        renderer.setCamera(camera);
    }

    /**
     * Small pieces (no side over 32) use margin 0.8, and larger ones 0.95. The cases below
     * override the margin or the view angles for particular pieces.
     */
    private void fitCameraToObject(Piece piece, Object3D object) {
        float margin = (piece.getWidth() <= 32 && piece.getHeight() <= 32 && piece.getDepth() <= 32)
                ? 0.8f : 0.95f;
        float rotationX = 22.5f;

        if (piece instanceof FlowerPiece) {
            rotationX = 35f;
            camera.fitToObject(object, margin, rotationX, 0, true);
        } else if ((piece instanceof SlopeSidePiece || piece instanceof CurvedSidePiece
                || piece instanceof CurvedWedgePiece || piece instanceof WingPiece)
                && piece.isMirrored()) {
            // Mirrored side, wedge and wing pieces are viewed from -45° instead of 45°.
            camera.fitToObject(object, margin, rotationX, -45, true);
        } else if (piece instanceof ModelPiece) {
            float rotationY = 45;

            // Matched against the model filename without extension. Names not listed keep margin,
            // rotationX 22.5 and rotationY 45.
            switch (piece.getFilenameWithoutExtension()) {
                case "socket":
                case "socket2":
                case "socket3":
                    rotationY = 135;
                    break;
                case "vehicle_engine":
                case "vehicle_engine2":
                case "vehicle_engine3":
                case "vehicle_engine4":
                case "palm_leaf":
                    margin = 1;
                    rotationX = 35;
                    break;
                case "vehicle_engine6":
                case "vehicle_engine7":
                    margin = 1.4f;
                    break;
                case "vehicle_wheel3":
                    margin = 0.8f;
                    break;
                case "tree3":
                    rotationY = 0;
                    break;
            }

            camera.fitToObject(object, margin, rotationX, rotationY, true);
        } else {
            camera.fitToObject(object, margin, rotationX, 45, true);
        }
    }

    private void setLogMessage(String message) {
        logMessage = message;
        runOnUiThread(() -> {
            final TextView textView = findViewById(R.id.TextView);
            textView.setText(logMessage);
        });
    }

    public void onBTGenerateClick(View view) {
        preloaderDialog.show();

        final File savePath = FileManager.getPieceImageDir(this);
        FileUtils.clear(savePath);

        ImageAdapter imageAdapter = new ImageAdapter(this, new ArrayList<>(), savePath);
        GridView gridView = findViewById(R.id.GridView);
        gridView.setAdapter(imageAdapter);

        new AsyncLoader<Void, Integer>() {
            @Override
            public Integer onLoad(Void... params) {
                ArrayList<Piece> pieces = pieceHelper.getPieces();
                int count = 0;

                for (int i = 0; i < pieces.size(); i++) {
                    // The index shown starts at 0.
                    setLogMessage("Processing piece " + i + " of " + pieces.size());

                    Piece piece = pieces.get(i);
                    // Ids of MAX_PIECE_ID (10000) and above get no image. An id of -1 stops the
                    // whole run and reports the piece's name.
                    if (piece.getId() >= PieceHelper.MAX_PIECE_ID) continue;
                    if (piece.getId() == -1) throw new RuntimeException("Invalid piece ID\n\n" + piece.getName());

                    // Light grey by default. chess_board needs a second color, and a few names or
                    // types get their own shade.
                    int[] colors = new int[]{0xFFD0D0D0};

                    String filenameWithoutExtension = piece.getFilenameWithoutExtension();
                    if (filenameWithoutExtension.equals("umbrella")
                            || filenameWithoutExtension.equals("table")
                            || piece instanceof BallSoccerPiece) {
                        colors[0] = 0xFFB0B0B0;
                    } else if (filenameWithoutExtension.equals("chess_board")) {
                        colors = new int[]{0xFFD0D0D0, 0xFF474747};
                    } else if (filenameWithoutExtension.startsWith("road")) {
                        colors[0] = 0xFFF00101;
                    } else if (piece instanceof FloorPiece) {
                        colors[0] = 0xFFE75351;
                    }

                    Object3D mesh = piece.createMesh(piece.createMaterial(colors));
                    if (piece instanceof CharacterPiece && ((CharacterPiece) piece).hasEquipments()) {
                        // Characters with equipment are lowered by 8 before the camera is fitted
                        // to them.
                        mesh.position.y = -8;
                    }
                    // Only one piece is in the scene at a time. It is removed after the capture,
                    // so the next image shows only the next piece.
                    scene.addChild(mesh);

                    fitCameraToObject(piece, mesh);

                    Bitmap bitmap = glView.generateBitmap(144, 144);
                    String filename = piece.getId() + ".png";
                    ImageUtils.savePNG(bitmap, new File(savePath, filename));

                    scene.removeChild(mesh);

                    imageAdapter.addItem(filename);
                    // Items are added on the worker thread, but the grid must be told about them
                    // on the UI thread.
                    runOnUiThread(imageAdapter::notifyDataSetChanged);

                    // Counts only saved images, so skipped ids are not included.
                    count++;
                }

                return count;
            }

            @Override
            public void onPostLoad(Integer count) {
                setLogMessage("Finished, " + count + " pieces processed");
                preloaderDialog.close();
            }
        }.load();
    }
}
