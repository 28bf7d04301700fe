package com.pelmerio.bricks3dengine.renderer;

import android.graphics.Bitmap;

import com.pelmerio.bricks3dengine.camera.Camera;
import com.pelmerio.bricks3dengine.camera.OrthographicCamera;
import com.pelmerio.bricks3dengine.camera.PerspectiveCamera;
import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.bricks3dengine.core.EventListeners;
import com.pelmerio.bricks3dengine.lights.DirectionalLight;
import com.pelmerio.bricks3dengine.lights.HemisphereLight;
import com.pelmerio.bricks3dengine.lights.Light;
import com.pelmerio.bricks3dengine.lights.SpotLight;
import com.pelmerio.bricks3dengine.material.MaskMaterial;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.ShaderMaterial;
import com.pelmerio.bricks3dengine.math.Mathf;
import com.pelmerio.bricks3dengine.math.Matrix4;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.objects.Object3D;
import com.pelmerio.bricks3dengine.objects.Quad;
import com.pelmerio.bricks3dengine.renderer.shader.Defines;
import com.pelmerio.bricks3dengine.renderer.shader.Uniform;
import com.pelmerio.bricks3dengine.scene.Scene;
import com.pelmerio.bricks3dengine.texture.DepthTexture;
import com.pelmerio.bricks3dengine.texture.Filter;

/**
 * Esta classe renderiza o mapa de sombra.
 */
public class ShadowMapRenderer implements EventListeners.OnDestroyListener {

    /**
     * A câmera renderizada internamente é usada para representar a visualização da luz.
     */
    public final Camera camera;

    /**
     * A luz usada para gerar o mapa de sombras.
     */
    public final Light light;

    /**
     * A resolução do mapa de sombras, em pixels.
     */
    private final int resolution;

    /**
     * O renderizador.
     */
    protected GLRenderer renderer;
    /**
     * O mapa renderizado.
     */
    protected RenderTarget map;
    /**
     * A coleção de dados internos que é iniciado apenas ao salvar o mapa de sombra.
     */
    protected ArrayAssoc<Object> data;
    /**
     * O material usado para desenhar a cena de dentro da luz.
     */
    private MaskMaterial maskMaterial;
    /**
     * O objeto que é um alvo para câmera que renderiza o mapa de sombras.
     */
    private Object3D targetObject;
    /**
     * A distância do alvo.
     * Deve ser um valor maior que 0 para ser levado em consideração.
     */
    private float targetDistance = 0;
    /**
     * Indica se deve salvar o mapa de sombra.
     * Este recurso permite acessar os dados através da função getOutputBitmap()
     */
    private boolean saveDepthTexture = false;
    /**
     * A matriz temporária interna.
     */
    protected final float[] matrix = Matrix4.getInstance();
    /**
     * O componente temporário interno.
     */
    private final Vector3 direction = new Vector3();
    /**
     * O componente temporário interno para especificar a posição da câmera do mapa de sombras.
     *
     * @see ShadowMapRenderer#targetDistance
     */
    private final Vector3 offset = new Vector3();

    /**
     * Construtor.
     *
     * @param light      A luz para ser renderizada.
     * @param resolution A resolução.
     * @param size       O tamanho.
     * @param near       O plano de corte.
     * @param far        O plano distante.
     */
    public ShadowMapRenderer(DirectionalLight light, int resolution, float size, float near, float far) {
        // The three light types share one field, so the light is stored as the base Light; only
        // the camera built below differs per type.
        this.light = light;
        this.resolution = resolution;
        // The square view spans the full size: size 20 gives bounds -10..10 on both axes.
        float halfSize = size / 2;
        this.camera = new OrthographicCamera(-halfSize, halfSize, halfSize, -halfSize, near, far);
        init();
    }

    /**
     * Construtor.
     *
     * @param light      A luz para ser renderizada.
     * @param resolution A resolução.
     * @param size       O tamanho.
     * @param near       O plano de corte.
     * @param far        O plano distante.
     */
    public ShadowMapRenderer(HemisphereLight light, int resolution, float size, float near, float far) {
        this.light = light;
        this.resolution = resolution;
        float halfSize = size / 2;
        this.camera = new OrthographicCamera(-halfSize, halfSize, halfSize, -halfSize, near, far);
        init();
    }

    /**
     * Construtor.
     *
     * @param light      A luz para ser renderizada.
     * @param resolution A resolução.
     * @param near       O plano de corte.
     * @param far        O plano distante.
     */
    public ShadowMapRenderer(SpotLight light, int resolution, float near, float far) {
        this.light = light;
        this.resolution = resolution;
        // The spot angle becomes the field of view in degrees; aspect is 1 because the map is
        // square (resolution by resolution).
        this.camera = new PerspectiveCamera(Mathf.toDegrees(light.getAngle()), 1, near, far);
        init();
    }

    /**
     * Construtor.
     *
     * @param light A luz para ser renderizada.
     * @param size  O tamanho.
     * @param near  O plano de corte.
     * @param far   O plano distante.
     */
    public ShadowMapRenderer(DirectionalLight light, float size, float near, float far) {
        // Without a resolution the map is 512 by 512 pixels.
        this(light, 512, size, near, far);
    }

    /**
     * Construtor.
     *
     * @param light A luz para ser renderizada.
     * @param size  O tamanho.
     * @param near  O plano de corte.
     * @param far   O plano distante.
     */
    public ShadowMapRenderer(HemisphereLight light, float size, float near, float far) {
        this(light, 512, size, near, far);
    }

    /**
     * Construtor.
     *
     * @param light A luz para ser renderizada.
     * @param near  O plano de corte.
     * @param far   O plano distante.
     */
    public ShadowMapRenderer(SpotLight light, float near, float far) {
        this(light, 512, near, far);
    }

    /**
     * Inicializa o componente.
     */
    private void init() {
        MaskMaterial maskMaterial = new MaskMaterial();
        // Factor 1 shifts stored depths slightly, which together with front-face culling reduces
        // surfaces shadowing themselves.
        maskMaterial.setPolygonOffset(true);
        maskMaterial.setPolygonOffsetFactor(1);
        // Only depth is needed, so colour writes are off.
        maskMaterial.setColorWrite(false);
        maskMaterial.setFaceCulling(Material.FaceCulling.FRONT);
        this.maskMaterial = maskMaterial;

        // The map has no colour buffer; depth goes to a DepthTexture with nearest filtering.
        RenderTarget map = new RenderTarget(resolution, resolution);
        map.setFilter(Filter.NEAREST);
        map.setUseColorBuffer(false);
        map.setDepthTexture(new DepthTexture(resolution, resolution));
        this.map = map;
    }

    /**
     * Renderiza a luz.
     *
     * @param scene A cena.
     */
    public void render(Scene scene) {
        // Nothing is drawn and the renderer state is left untouched when there is no light.
        if (this.light == null)
            return;

        // Saved so they can be restored after the pass, which clears with -1 and without background.
        int clearColor = renderer.getClearColor();
        boolean backgroundEnabled = renderer.isBackgroundEnabled();

        renderer.setBackgroundEnabled(false);
        renderer.setClearColor(-1);
        // Every object draws with the mask material until it is reset to null below.
        scene.setOverrideMaterial(this.maskMaterial);

        // The light matrix must be current before its position is read twice below.
        this.light.updateMatrix();

        // Calcula a direção da luz.
        Vector3 direction = this.direction.setFromMatrixPosition(this.light.matrix).normalize();
        // Atualiza a câmera quaternion.
        this.camera.quaternion.lookAt(direction, this.camera.up);

        if (this.targetObject != null) {
            // A distance of zero or less falls back to the light offset.
            if (this.targetDistance > 0) {
                // Calcula a posição da câmera com distância arbitrária.
                Vector3 offset = this.offset.copy(direction).multiply(this.targetDistance);
                // Example: direction (0, 1, 0), distance 30, target at (5, 0, 5) gives the camera
                // at (5, 30, 5).
                this.camera.position.copy(this.targetObject.position).add(offset);
            } else {
                // Desloca a câmera do alvo pela posição da luz.
                Vector3 offset = this.offset.setFromMatrixPosition(this.light.matrix);
                // The camera keeps the light's full position as an offset from the target, so it
                // follows the target.
                this.camera.position.copy(this.targetObject.position).add(offset);
            }
        } else {
            // Posiciona a câmera na posição da luz.
            this.camera.position.setFromMatrixPosition(this.light.matrix);
        }
        // Atualiza a matriz e propriedades da câmera.
        this.camera.updateMatrix();
        // Atualiza a matrix textura do mapa de sombras.
        this.renderer.getTextureMatrix(this.camera, matrix);

        // Renderiza a cena apenas com a camada do mapa de sombras (29).
        int layersMask = this.camera.layers.clear();
        this.camera.layers.set(29);
        this.renderer.drawFrame(scene, this.camera, map);
        this.camera.layers.setBits(layersMask);

        // This runs right after drawing, while the depth texture holds this frame.
        if (this.saveDepthTexture) {
            saveDepthTexture();
        }

        scene.setOverrideMaterial(null);
        // Restores the state changed at the start, in the same pass.
        renderer.setClearColor(clearColor);
        renderer.setBackgroundEnabled(backgroundEnabled);
    }

    /**
     * Obtém a resolução.
     *
     * @return Retorna a resolução.
     */
    public int getResolution() {
        return this.resolution;
    }

    /**
     * Obtém o mapa renderizado.
     *
     * @return Retorna o mapa renderizado.
     */
    public RenderTarget getMap() {
        return this.map;
    }

    /**
     * Define se deve salvar o mapa de sombras.
     *
     * @param saveDepthTexture Indica exportar.
     */
    public void setSaveDepthTexture(boolean saveDepthTexture) {
        this.saveDepthTexture = saveDepthTexture;
    }

    /**
     * Obtém se deve salvar o mapa de sombras.
     *
     * @return Retorna se deve salvar o mapa de sombras.
     */
    public boolean isSaveDepthTexture() {
        return this.saveDepthTexture;
    }

    /**
     * Obtém o bitmap de saida.
     * {@link ShadowMapRenderer#setSaveDepthTexture(boolean)}
     *
     * @return Retorna o bitmap de saida.
     */
    public Bitmap getOutputBitmap() {
        // Null until a render has run with saving enabled, and again after onDestroy.
        return this.data != null ? (Bitmap) this.data.get("bitmap") : null;
    }

    /**
     * Salva o mapa de profundidade.
     */
    private void saveDepthTexture() {
        if (!this.saveDepthTexture) {
            return;
        }

        // Built once on first save and reused. The quad draws the depth texture into a target of
        // the map's resolution.
        if (this.data == null) {
            // Cria o material.
            ShaderMaterial sceneMaterial = new ShaderMaterial("SceneMaterial");
            sceneMaterial.addUniform("sceneTexture", Uniform.Type.t, this.map.getDepthTexture());
            // Cria o alvo de renderização.
            RenderTarget renderTarget = new RenderTarget(this.resolution, this.resolution);
            // Cria uma câmera ortográfica.
            OrthographicCamera camera = new OrthographicCamera(-1, 1, 1, -1, 0, 1);
            // Cria uma geometria.
            Quad quad = new Quad(sceneMaterial);
            // Cria uma cena.
            Scene scene = new Scene();
            scene.addChild(quad);
            // Cria o bitmap.
            Bitmap bitmap = Bitmap.createBitmap(resolution, resolution, Bitmap.Config.ARGB_8888);

            this.data = new ArrayAssoc<>();
            this.data.put("camera", camera);
            this.data.put("scene", scene);
            this.data.put("renderTarget", renderTarget);
            this.data.put("bitmap", bitmap);
        }

        // Draws the depth image into the offscreen target, then reads it into the bitmap.
        this.renderer.drawFrame((Scene) this.data.get("scene"), (Camera) this.data.get("camera"), (RenderTarget) this.data.get("renderTarget"));
        this.renderer.readPixels(0, 0, resolution, resolution, (Bitmap) this.data.get("bitmap"));
    }

    /**
     * Define o objeto alvo para a câmera.
     *
     * @param targetObject O objeto.
     */
    public void setTargetObject(Object3D targetObject) {
        this.targetObject = targetObject;
    }

    /**
     * Define a distância da câmera até a posição do objeto alvo, na direção da luz.
     *
     * @param targetDistance A distância.
     */
    public void setTargetDistance(float targetDistance) {
        this.targetDistance = targetDistance;
    }

    /**
     * Chamado durante a compilação do shader.
     *
     * @param defines A definições globais.
     */
    public void onCompileShader(Defines defines) {
        if (this.light == null) {
            return;
        }

        defines.put("USE_SHADOW_MAP");
        // One texel in texture coordinates: resolution 512 gives 0.001953125.
        defines.put("SHADOW_MAP_INV_SIZE", 1f / this.resolution);
    }

    /**
     * Chamado quando o objeto é destruído.
     */
    @Override
    public void onDestroy() {
        // Fields are nulled so a second call does nothing; render needs renderer, which is cleared
        // here.
        if (this.map != null) {
            this.map.onDestroy();
            this.map = null;
        }

        if (this.data != null) {
            ((RenderTarget) this.data.get("renderTarget")).onDestroy();
            ((Bitmap) this.data.get("bitmap")).recycle();

            this.data = null;
        }

        this.renderer = null;
    }

}
