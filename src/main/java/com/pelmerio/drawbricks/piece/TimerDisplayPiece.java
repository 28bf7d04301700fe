/*
 * Builds the mesh and materials of a four-digit timer display and lights its segments.
 * createGeometry gives each part a palette slot equal to its group id: digit segments 0 to 27
 * (seven per digit), the Seg0/Seg1 colon shapes 28, the background 29 and the frame 30.
 * createMaterial splits those groups between a body material and an unculled display material that
 * share one 32-color palette texture. setTime, resetColors and onPaint then recolor single pixels
 * of that texture.
 */
package com.pelmerio.drawbricks.piece;

import com.pelmerio.bricks3dengine.core.ArrayAssoc;
import com.pelmerio.bricks3dengine.core.FloatList;
import com.pelmerio.bricks3dengine.core.UVMapping;
import com.pelmerio.bricks3dengine.extras.shape.Shape;
import com.pelmerio.bricks3dengine.geometries.Geometry;
import com.pelmerio.bricks3dengine.geometries.ShapeGeometry;
import com.pelmerio.bricks3dengine.loaders.SVGShapeLoader;
import com.pelmerio.bricks3dengine.material.Material;
import com.pelmerio.bricks3dengine.material.MeshGouraudMaterial;
import com.pelmerio.bricks3dengine.material.MeshMaterial;
import com.pelmerio.bricks3dengine.material.MultiMaterial;
import com.pelmerio.bricks3dengine.math.Vector3;
import com.pelmerio.bricks3dengine.texture.DataTexture;
import com.pelmerio.bricks3dengine.widget.ComboBox;
import com.pelmerio.bricks3dengine.widget.ContentDialog;
import com.pelmerio.drawbricks.MainActivity;
import com.pelmerio.drawbricks.R;

import java.util.Arrays;
import java.util.regex.Pattern;

public class TimerDisplayPiece extends ConfigurablePiece {

  private static final float FRAME_SIZE = 16f;

  public TimerDisplayPiece(PieceHelper helper) {
    super(helper);
    showContentDialogOnPieceSelection = false;
    useSettingsTool = true;
  }

  @Override
  public Geometry createGeometry() {
    ArrayAssoc<Shape> shapes = SVGShapeLoader.load(helper.context, "shapes/timer_display.svg");

    Geometry digitsGeometry = new Geometry();
    Geometry segmentGeometry = new Geometry();
    Geometry backgroundGeometry = null;

    Pattern pattern = Pattern.compile("^[A-D][0-9]$");
    ShapeGeometry.Options options = new ShapeGeometry.Options(0f, 1);
    options.useUVs = false;

    for (int i = 0; i < shapes.size(); i++) {
      Shape shape = shapes.valueAt(i);
      // Strips a trailing "-<number>" suffix, so "A3-1" is handled as "A3" and "Background-2" as
      // "Background".
      String id = shapes.keyAt(i).replaceAll("\\-[0-9]+$", "");

      if (id.equals("Background")) {
        backgroundGeometry = new ShapeGeometry(shape.toShapes(), options);
        backgroundGeometry.setGroups(29f);
        UVMapping.mapToPaletteTexture(backgroundGeometry, 32, 29);
      } else if (id.equals("Seg0") || id.equals("Seg1")) {
        ShapeGeometry glyphGeometry = new ShapeGeometry(shape.toShapes(), options);
        glyphGeometry.setGroups(28f);
        UVMapping.mapToPaletteTexture(glyphGeometry, 32, 28);
        segmentGeometry.merge(glyphGeometry);
      } else if (pattern.matcher(id).matches()) {
        // For id "C4": index 4, digit 2 (C minus A), so pos = 4 + 2 * 7 = 18. setTime lights the
        // same slot, so slot and group must stay equal.
        int index = Byte.parseByte(id.substring(1));
        int digit = id.charAt(0) - 'A';
        int pos = index + digit * 7;

        ShapeGeometry glyphGeometry = new ShapeGeometry(shape.toShapes(), options);
        UVMapping.mapToPaletteTexture(glyphGeometry, 32, pos);
        glyphGeometry.setGroups(pos);
        digitsGeometry.merge(glyphGeometry);
      }
    }

    // Frame cross-section in the depth/height plane: a rectangle whose two corners at x = 0 are
    // cut by FRAME_SIZE.
    Shape frame = new Shape();
    frame.moveTo(0f, FRAME_SIZE);
    frame.lineTo(FRAME_SIZE, 0f);
    frame.lineTo(depth, 0f);
    frame.lineTo(depth, height);
    frame.lineTo(FRAME_SIZE, height);
    frame.lineTo(0f, height - FRAME_SIZE);
    frame.lineTo(0f, FRAME_SIZE);

    Geometry frameGeometry = new ShapeGeometry(frame, width, 1).rotateY((float) (Math.PI / 2f)).center();
    FloatList frameVertices = new FloatList();
    Vector3 normal = new Vector3();

    // Drop the front faces of the frame so the display shows through
    for (int i = 0; i < frameGeometry.vertices.count(); i++) {
      normal.fromArrayBuffer(frameGeometry.normals, i);
      if (!normal.isAlmostEquals(Vector3.forward)) {
        frameVertices.add(frameGeometry.vertices.getX(i));
        frameVertices.add(frameGeometry.vertices.getY(i));
        frameVertices.add(frameGeometry.vertices.getZ(i));
      }
    }

    // Normals are recomputed because the old normal buffer no longer matches the shorter vertex
    // list.
    frameGeometry.setVertices(frameVertices.toArray());
    frameGeometry.computeVertexNormals();
    UVMapping.mapToPaletteTexture(frameGeometry, 32, 30);
    frameGeometry.setGroups(30f);

    // backgroundGeometry is only set when the SVG has a Background shape. Merging background,
    // colon, then digits fixes the group order that createMaterial scans. The result is flipped
    // half a turn about X, centered and moved to z = depth / 2.
    Geometry displayGeometry = backgroundGeometry.merge(segmentGeometry).merge(digitsGeometry).rotateX(-(float) Math.PI);
    displayGeometry.center().translateZ(depth / 2);

    // The frame is merged first, so its group 30 precedes every display group.
    return frameGeometry.merge(displayGeometry);
  }

  // @formatter:off
  private static final byte[][] charIndices = {
     {0, 1, 2, 3, 4, 5},    // 0
     {           1, 2},     // 1
     {0, 1,    3, 4,    6}, // 2
     {0, 1, 2, 3,       6}, // 3
     {   1, 2,       5, 6}, // 4
     {0,    2, 3,    5, 6}, // 5
     {0,    2, 3, 4, 5, 6}, // 6
     {0, 1, 2             }, // 7
     {0, 1, 2, 3, 4, 5, 6}, // 8
     {0, 1, 2, 3,    5, 6}  // 9
  };
  // @formatter:on

  public static void setTime(PieceView pieceView, String time) {
    // Material slot 1 is the display material from createMaterial. Every call resets all segments
    // first, so it redraws the whole string.
    MultiMaterial multiMaterial = (MultiMaterial) pieceView.viewMesh.getMaterial();
    DataTexture paletteTexture = (DataTexture) ((MeshMaterial) multiMaterial.get(1)).getTexture();
    resetColors(pieceView);

    // digitIndex counts digits only, so separators use no slot. Digits stay unlit until the first
    // nonzero one. For "00:05", the first three digits are suppressed and 5, at digitIndex 3,
    // lights slots 21 + {0, 2, 3, 5, 6}. "00:00" shows only the colon.
    byte digitIndex = 0;
    boolean leadSuppressed = true;
    byte textLength = (byte) time.length();

    for (byte i = 0; i < textLength; i++) {
      char character = time.charAt(i);
      if (Character.isDigit(character)) {
        byte number = (byte) (character - '0');
        int offset = digitIndex * 7;

        if (character > '0') {
          leadSuppressed = false;
        }

        if (!leadSuppressed) {
          for (byte j = 0; j < charIndices[number].length; j++) {
            int index = charIndices[number][j];
            paletteTexture.setPixel(index + offset, 0, 0xFF0000);
          }
        }

        digitIndex++;
      }
    }

    // Enable the colon
    paletteTexture.setPixel(28, 0, 0xFF0000);
    paletteTexture.invalidate();
  }

  public static void resetColors(PieceView pieceView) {
    // Slots 0 to 28 return to the unlit gray used in createMaterial; slots 29 and 30 are left as
    // they are.
    MultiMaterial multiMaterial = (MultiMaterial) pieceView.viewMesh.getMaterial();
    DataTexture texture = (DataTexture) ((MeshMaterial) multiMaterial.get(1)).getTexture();

    // Apply the default color to all digit segments and the colon
    for (byte i = 0; i < 29; i++) {
      texture.setPixel(i, 0, 0x373737);
    }
    texture.invalidate();
  }

  @Override
  public void reset() {
    super.reset();
    values.put("delay", 0);
  }

  @Override
  public Material createMaterial(int... args) {
    // Called to fill cachedGeometry, whose groups are scanned below.
    getGeometry();

    // Palette: digit segments and colon, then background, then body color
    int[] colors = new int[32];
    Arrays.fill(colors, 0, 29, 0x373737);
    colors[29] = 0x262626;
    // args[0] is the body color and must be present.
    colors[30] = args[0];

    int startGroupToDigitalDisplay = -1;
    int countGroupsToDigitalDisplay = 0;

    // Finds the first group with an id below 29 and counts all such groups. With the frame (30)
    // and background (29) first, this covers the colon and digits, assuming they are contiguous.
    for (int i = 0; i < cachedGeometry.groups.count(); i++) {
      if (cachedGeometry.groups.get(i) < 29) {
        if (startGroupToDigitalDisplay == -1) {
          startGroupToDigitalDisplay = i;
        }
        countGroupsToDigitalDisplay++;
      }
    }

    DataTexture texture = DataTexture.fromColors(colors);

    MeshGouraudMaterial bodyMaterial = (MeshGouraudMaterial) super.createMaterial();
    bodyMaterial.setTexture(texture);

    MeshMaterial materialToDigitalDisplay = new MeshMaterial();
    materialToDigitalDisplay.setFaceCulling(Material.FaceCulling.NONE);
    materialToDigitalDisplay.setTexture(texture);

    MultiMaterial material = new MultiMaterial();
    // The body material takes groups 0 up to the first display group. The display material draws
    // faces from both sides because culling is off.
    material.add(bodyMaterial, 0, 0, startGroupToDigitalDisplay);
    material.add(materialToDigitalDisplay, 1, startGroupToDigitalDisplay, countGroupsToDigitalDisplay);

    return material;
  }

  @Override
  public boolean onPaint(PieceView pieceView, float opacity, int... colors) {
    MultiMaterial multiMaterial = (MultiMaterial) pieceView.viewMesh.getMaterial();
    MeshMaterial materialToDigitalDisplay = (MeshMaterial) multiMaterial.get(1);
    DataTexture texture = (DataTexture) materialToDigitalDisplay.getTexture();
    // Slot 30 holds the body color, and both materials read this texture.
    texture.setPixel(30, 0, colors[0]);
    texture.invalidate();

    return false;
  }

  @Override
  public void onDestroy(PieceView pieceView) {
    pieceView.viewMesh.getMaterial().onDestroy();
  }

  @Override
  public ContentDialog createContentDialog(MainActivity activity, Runnable onConfirmCallback) {
    ContentDialog dialog = new ContentDialog(activity, R.layout.timer_display_piece_dialog);

    ComboBox cbDelay = dialog.findViewById(R.id.CBDelay);

    ComboBox.DropdownItem[] delayItems = new ComboBox.DropdownItem[11]; // 0 to 10 seconds
    String seconds = activity.getString(R.string.seconds);

    for (int i = 0; i < delayItems.length; i++) {
      delayItems[i] = new ComboBox.DropdownItem(i + " " + seconds, i);
    }
    cbDelay.setItems(delayItems);
    cbDelay.setSelectedItem(values.getInt("delay"));

    dialog.setOnConfirmListener(view -> {
      // The item id equals its seconds value, 0 to 10.
      values.put("delay", cbDelay.getSelectedItem().id);
      if (onConfirmCallback != null) onConfirmCallback.run();
      return true;
    });

    return dialog;
  }

}
