package de.brilaro.cewe.applib.core.ui.task.editor.enginetasks;

import android.graphics.Matrix;

import com.brilaro.wdg.RectF;

import de.brilaro.cewe.UtilArea;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.cewe.wdyppm.v1.Area;
import de.brilaro.cewe.wdyppm.v1.AreaDrawing;
import de.brilaro.cewe.wdyppm.v1.AreaHtml;
import de.brilaro.cewe.wdyppm.v1.AreaImage;
import de.brilaro.cewe.wdyppm.v1.Group;
import de.brilaro.cewe.wdyppm.v1.Markers;
import de.brilaro.cewe.wdyppm.v1.ProjectDocument;
import de.brilaro.core.math.UtilMath;
import de.brilaro.cewe.wdyppm.v1.PropertiesVideo;

import java.util.ArrayList;
import java.util.List;

import std.Optional;
import std.datasource.abstractions.dao.Id;

/**
 * Helpers for areas as the editor sees them: entangled areas (a drawing belongs to the area it
 * was drawn on), issue markers (missing resources), print resolution and area matrices.
 */
public class AreaHelper {

    /**
     * Print quality of an image area.
     */
    public enum ResQuality {LOW, GOOD}

    /**
     * Below this resolution an image counts as too coarse for print.
     */
    private static final float MIN_DPI = 150f;

    private final CWProject<?> mProject;

    private AreaHelper(CWProject<?> project) {
        mProject = project;
    }

    public static AreaHelper CreateWithProject(CWProject<?> project) {
        return new AreaHelper(project);
    }

    /**
     * Finds entangled areas through the document the area belongs to.
     */
    public static AreaHelper CreateWithoutProject() {
        return new AreaHelper(null);
    }

    // ************************************************************************
    // entangled areas
    // ************************************************************************

    /**
     * @return the other areas that share an entanglement marker set with the given one
     */
    public List<Area> getAllEntangledAreas(Area area) {
        return area == null ? new ArrayList<Area>() : UtilArea.getAllEntangledAreas(area);
    }

    public Area getFirstEntangledArea(Area area) {
        List<Area> all = getAllEntangledAreas(area);
        return all.isEmpty() ? null : all.get(0);
    }

    /**
     * The inner matrix that shows the drawing's content in the target area's frame.
     */
    public float[] findIMatrix(AreaDrawing drawing, Area target) {
        Matrix m = new Matrix();
        getOuterMatrix(target).invert(m);
        m.preConcat(getOuterMatrix(drawing.getArea()));
        float[] drawingMatrix = new float[9];
        drawing.getDrawingMatrix(drawingMatrix);
        Matrix inner = new Matrix();
        inner.setValues(drawingMatrix);
        m.preConcat(inner);
        float[] values = new float[9];
        m.getValues(values);
        return values;
    }

    /**
     * Drawings whose entangled target no longer exists are removed.
     */
    public static void fixDrawingAreas(ProjectDocument doc) {
        if (doc == null) {
            return;
        }
        AreaHelper helper = CreateWithoutProject();
        List<String> orphans = new ArrayList<>();
        for (Group g : doc.getGroups()) {
            for (Area a : g.getSortedAreas()) {
                if (a.hasAbstraction(AreaDrawing.class) && a.getMarkers().get(Markers.Namespace.AREA_SET_ENTANGLED).getSize() != 0
                        && helper.getFirstEntangledArea(a) == null) {
                    orphans.add(a.getId());
                }
            }
        }
        for (String id : orphans) {
            doc.removeArea(id);
        }
    }

    /**
     * The other areas of the document that carry the given meta tag (e.g. other frames of one
     * video).
     */
    public List<Area> findAreasWithSameMeta(Area area, String metaTag) {
        List<Area> result = new ArrayList<>();
        ProjectDocument doc = mProject != null && mProject.getModel().isPresent()
                ? (ProjectDocument) mProject.getModel().get() : area.getParentDocument();
        if (doc == null || metaTag == null) {
            return result;
        }
        for (Group g : doc.getGroups()) {
            for (Area a : g.getSortedAreas()) {
                if (a != area && a.getMarkers().get(Markers.Namespace.AREA_SET_META).has(metaTag)) {
                    result.add(a);
                }
            }
        }
        return result;
    }

    // ************************************************************************
    // issues
    // ************************************************************************

    public static void setIssueResMissing(Area area, Throwable cause) {
        if (area != null) {
            area.getMarkerHelper().changeStateTo(Markers.AreaState.ERR_RES_MISSING);
            area.getParentDocument().putException(area.getId(), cause);
        }
    }

    public static void setIssueResMissing(AreaImage image, Throwable cause) {
        setIssueResMissing(image.getArea(), cause);
    }

    /**
     * The original resource is gone, only a cached copy is shown.
     */
    public static void setIssueResOnlyCache(Area area, Throwable cause) {
        if (area != null) {
            area.getMarkerHelper().setAreaFlag(Markers.AreaFlag.ENTRY_NOT_FOUND, true);
        }
    }

    public void clearAllIssueFlags(Area area) {
        if (area == null) {
            return;
        }
        Area.MarkerHelper m = area.getMarkerHelper();
        m.setAreaFlag(Markers.AreaFlag.ENTRY_NOT_FOUND, false);
        m.setAreaFlag(Markers.AreaFlag.ACCESS_DENIED, false);
        m.changeStateTo(Markers.AreaState.ALL_OK);
    }

    public boolean hasErrors(Area area) {
        return area.getMarkerHelper().hasState(Markers.AreaState.ERR_RES_MISSING);
    }

    public boolean hasIssues(Area area) {
        Area.MarkerHelper m = area.getMarkerHelper();
        return hasErrors(area) || m.hasAreaFlag(Markers.AreaFlag.ENTRY_NOT_FOUND)
                || m.hasAreaFlag(Markers.AreaFlag.ACCESS_DENIED)
                || (area.hasAbstraction(AreaImage.class) && !area.getAbstraction(AreaImage.class).isEmpty()
                && checkResQuality(area.getAbstraction(AreaImage.class)) == ResQuality.LOW);
    }

    public ResQuality checkResQuality(AreaImage image) {
        return image.isEmpty() || image.getDPI() >= MIN_DPI ? ResQuality.GOOD : ResQuality.LOW;
    }

    // ************************************************************************
    // video
    // ************************************************************************

    /**
     * The video an image area shows a frame of, null if it shows a photo.
     */
    public static PropertiesVideo getVideoProperties(Area area) {
        for (String meta : area.getMarkers().get(Markers.Namespace.AREA_SET_META)) {
            Optional<Id> uri = Id.parse(meta);
            if (uri.isPresent()) {
                PropertiesVideo p = new PropertiesVideo(meta);
                p.setVideoURI(uri.get());
                return p;
            }
        }
        return null;
    }

    /**
     * The video of an area that carries a QR code linking to it (the same area set meta).
     */
    public static PropertiesVideo getVideoPropertiesForQRCode(Area area) {
        return getVideoProperties(area);
    }

    // ************************************************************************
    // geometry
    // ************************************************************************

    /**
     * Maps area coordinates to group coordinates: rotation about the centre, then the offset.
     */
    public static Matrix getOuterMatrix(Area area) {
        Matrix m = new Matrix();
        m.setRotate(area.getRotation(), area.getWidth() / 2f, area.getHeight() / 2f);
        m.postTranslate(area.getLeft(), area.getTop());
        return m;
    }

    /**
     * Maps the target area's content (its photo's pixels, its text's inner space) into the frame
     * given by the outer matrix of another area: a drawing on the target keeps its strokes in
     * that content space, as the render engine's drawings read them.
     */
    public static Matrix convertTransform(Area target, Matrix sourceOuter) {
        float[] values = new float[9];
        Matrix inner = new Matrix();
        if (target.hasAbstraction(AreaImage.class)) {
            target.getAbstraction(AreaImage.class).getImageMatrix(values);
            inner.setValues(values);
        } else if (target.hasAbstraction(AreaHtml.class)) {
            target.getAbstraction(AreaHtml.class).getInnerMatrix(values);
            inner.setValues(values);
        }
        Matrix inverse = new Matrix();
        sourceOuter.invert(inverse);
        inverse.preConcat(getOuterMatrix(target));
        inverse.preConcat(inner);
        return inverse;
    }

    public static Matrix convertTransform(Area target, Area source) {
        return convertTransform(target, getOuterMatrix(source));
    }

    /**
     * True if the rotated rectangles of the two areas overlap.
     */
    public static boolean areasIntersect(Area a, Area b) {
        return UtilMath.areRectsColliding(corners(a), corners(b));
    }

    private static float[] corners(Area a) {
        float[] p = {0, 0, a.getWidth(), 0, 0, a.getHeight(), a.getWidth(), a.getHeight()};
        getOuterMatrix(a).mapPoints(p);
        return p;
    }

    /**
     * Shrinks the rectangle about its centre to the given width/height ratio.
     */
    public static void shrinkToRatio(RectF rect, float ratio) {
        float w = rect.width();
        float h = rect.height();
        if (w <= 0 || h <= 0 || ratio <= 0) {
            return;
        }
        float cx = rect.centerX();
        float cy = rect.centerY();
        if (w / h > ratio) {
            w = h * ratio;
        } else {
            h = w / ratio;
        }
        rect.set(cx - w / 2f, cy - h / 2f, cx + w / 2f, cy + h / 2f);
    }
}
