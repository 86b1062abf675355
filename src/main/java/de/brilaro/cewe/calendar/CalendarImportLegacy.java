/*
 * Converts a legacy calendar project held in a data source transaction into the current calendar
 * model and saves it. apply takes the first root entry ending in project.xml and the first ending
 * in .mcf, and unmarshals the product configuration. It runs migrate_4_5 only for versions 3.0 and
 * 4.0, always runs migrate_5_6, then hands both to the v47-to-v1 converter and stores the result
 * on the shared project manager. migrate_5_6 fills the calendar settings from legacy properties
 * first. When those are absent it reads them from the SVG files under images through tryAndParse,
 * which runs a ParseJob on each SVG until one yields a value.
 */
package de.brilaro.cewe.calendar;

import com.caverock.androidsvg.CSSParser;
import com.caverock.androidsvg.SVG;

import de.brilaro.cewe.mcfwdyV47.Area;
import de.brilaro.cewe.mcfwdyV47.HtmlTextEditorMCF;
import de.brilaro.cewe.mcfwdyV47.PageLayer;
import de.brilaro.cewe.mcfwdyV47.ProductConfiguration;
import de.brilaro.cewe.ppm.migration.mcf47.ProjectProcessorLegacy;
import de.brilaro.cewe.ppm.migration.mcf47.Properties;
import de.brilaro.cewe.ppm.migration.mcf47.Property;
import de.brilaro.cewe.project.CWProject;
import de.brilaro.core.json.JSONObject;
import de.brilaro.core.lang.RefInt;
import de.brilaro.core.xml.dom.XML;
import de.brilaro.core.xml.dom.XMLDocument;
import de.brilaro.core.xml.dom.XMLElement;
import de.brilaro.html.BlockElement;
import de.brilaro.html.Color;
import de.brilaro.xml.serializer.reflection.XMLHelper;
import de.brilaro.xml.serializer.reflection.XMLUnmarshaller;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

import std.Err;
import std.ExceptionalFunction;
import std.Result;
import std.datasource.DS;
import std.datasource.DSErr;
import std.datasource.DTO;
import std.datasource.DataSourceTransaction;
import std.datasource.abstractions.dao.DTId;
import std.datasource.abstractions.dao.Id;
import std.datasource.abstractions.dao.Path;

public class CalendarImportLegacy extends ProjectProcessorLegacy {

    /**
     * Project manager that receives the converted model and is saved at the end of apply; its
     * resources also feed the superclass constructor.
     */
    private CWProjectCalendar mPm;

    public CalendarImportLegacy(CWProjectCalendar pm) {
        super(pm.getCWResources());
        mPm = pm;
    }

    @Override
    public Result apply(DataSourceTransaction tx) {
        // read it
        try {
            // Both lookups take the first matching child of the root; project.xml is parsed and
            // its properties loaded before the .mcf file is read.
            Path p = getFirstChildEndsWith(tx, Path.getRoot(), ".mcf");
            ProjectProcessorLegacy.LegacyPhotoProject project = parseLegacyProjectXML(tx, getFirstChildEndsWith(tx, Path.getRoot(), "project.xml"));
            getProperties(project);
            ProductConfiguration pc = parseMCF(tx, p);
            // The version is compared as an exact string, so only "3.0" and "4.0" get the
            // text-area migration; a null version throws here and ends up in the catch below as an
            // error result.
            if (pc.getVersion().equals("4.0") || pc.getVersion().equals("3.0")) {
                migrate_4_5(pc);
            }
            // Runs for every version; it changes nothing when the project already carries calendar
            // properties.
            migrate_5_6(tx, pc, project);

            ProjectDocumentCalendar pdc = new CalendarMCFv47_to_PPMv1Converter(getCWResources(), mPm)
                    .convert(pc, project);

            mPm.setModel(pdc);

            mPm.save(CWProject.SafeKind.Maintenance);
        } catch (Exception e) {
            e.printStackTrace();
            return Result.err(DSErr.auto(e));
        }
        return Result.none();
    }

    @Override
    public JSONObject describe() {
        return new JSONObject();
    }

    /**
     * Reads the file through the transaction and unmarshals its root element into a
     * ProductConfiguration. Parse exceptions are wrapped in IOException inside the callback, and a
     * non-ok read result is turned into an IOException carrying the error, so callers only deal
     * with IOException.
     */
    private ProductConfiguration parseMCF(final DataSourceTransaction tx, final Path file) throws IOException {
        Result<ProductConfiguration, DSErr> res = DS.read(tx, file, new ExceptionalFunction<Result<ProductConfiguration, DSErr>, InputStream, IOException>() {
            @Override
            public Result<ProductConfiguration, DSErr> apply(InputStream inputStream) throws IOException {
                try {
                    Document doc = XMLHelper.load(inputStream);
                    XMLUnmarshaller xum = new XMLUnmarshaller();
                    ProductConfiguration con = (ProductConfiguration) xum.unmarshal(doc.getDocumentElement(), ProductConfiguration.class);
                    return Result.ok(con);
                } catch (Exception e) {
                    throw new IOException(e);
                }
            }
        });
        if (!res.isOk()) {
            throw new IOException(new Err.ErrException(res.getErr(), 0));
        }
        return res.get();
    }

    /**
     * Updates free-text areas, matched case-insensitively on area type. It corrects the spelling
     * Arrezzo to Arezzo in the HTML text, then sets the block alignment to LEFT for spine text and
     * TOP_LEFT for all other text. Areas without a text object are skipped before anything is
     * touched.
     */
    private void migrate_4_5(ProductConfiguration pc) {
        for (PageLayer pageLayer : pc.getPageLayers()) {
            for (Area a : pageLayer.getAreas()) {
                if ("FREETEXTAREA".equalsIgnoreCase(a.getAreaType())) {
                    if (a.getText() == null)
                        continue;
                    String htmlFormattingWithText = a.getText().getHtmlFormattingWithText();

                    if (htmlFormattingWithText != null) {
                        if (htmlFormattingWithText.contains("Arrezzo")) {
                            String replaced = htmlFormattingWithText.replace("Arrezzo", "Arezzo");
                            a.getText().setHtmlFormattingWithText(replaced);
                        }
                    }

                    HtmlTextEditorMCF htm = new HtmlTextEditorMCF(a);
                    if (a.getText().isSpineText()) {
                        htm.setAlignment(BlockElement.InlineElementLayouter.Mode.LEFT);
                    } else {
                        htm.setAlignment(BlockElement.InlineElementLayouter.Mode.TOP_LEFT);
                    }
                    htm.invalidate();
                }
            }
        }
    }

    /**
     * Extracts one value from a loaded SVG; returning null means this SVG has no answer and
     * tryAndParse moves on to the next file.
     */
    private interface ParseJob<E> {
        E deriveData(XMLDocument doc) throws Exception;
    }

    /**
     * Looks in each text/css style under the root's defs for a rule whose selector has an
     * attribute test with the value cal_background, and returns that rule's fill converted by
     * Color.convert. The first match across all SVGs wins, and the result is null when none
     * matches. A fill that is not an SVG.Colour fails the cast; tryAndParse catches that, logs it
     * and returns null.
     */
    private String tryAndParseColor(DataSourceTransaction tx) {
        return tryAndParse(tx, new ParseJob<String>() {
            @Override
            public String deriveData(XMLDocument doc) throws Exception {
                XMLElement root = doc.getDocumentElement();
                XMLElement defs = root.getChildElement("defs");
                for (XMLElement element : defs.getChildElements("style")) {
                    String type = element.getAttribute("type");
                    if ("text/css".equalsIgnoreCase(type)) {
                        String cdata = element.getCharacterData();
                        CSSParser css = new CSSParser(CSSParser.MediaType.all);
                        for (CSSParser.Rule rule : css.parse(cdata).getRules()) {
                            for (CSSParser.SimpleSelector selector : rule.selector.selector) {
                                // Selectors without attribute conditions have null attribs and are
                                // skipped.
                                if (selector.attribs == null)
                                    continue;
                                for (CSSParser.Attrib attrib : selector.attribs) {
                                    if ("cal_background".equals(attrib.value)) {
                                        String bg = Color.convert(((SVG.Colour) rule.style.fill).colour);
                                        LoggerFactory.getLogger(getClass()).warn("found background color in css: " + bg);
                                        return bg;
                                    }
                                }
                            }
                        }
                    }
                }

                return null;
            }
        });
    }

    /**
     * Returns the year from the first tspan with class cal_year and cewe:cal cov_start_year, as in
     * the sample below, or null when there is no such element. Text that is not a plain integer
     * makes parseInt throw, which tryAndParse logs and turns into null.
     */
    private Integer tryAndParseYear(DataSourceTransaction tx) {
        return tryAndParse(tx, new ParseJob<Integer>() {
            @Override
            public Integer deriveData(XMLDocument doc) throws Exception {
                final RefInt y = new RefInt();
                XMLElement root = doc.getDocumentElement();
                // <tspan cewe:cal="cov_start_year" class="cal_year"><![CDATA[2014]]></tspan>
                root.eachElement(new XMLDocument.ElementVisitor() {
                    @Override
                    public boolean onVisit(XMLElement element) {
                        if ("tspan".equals(element.getName()) && "cal_year".equals(element.getAttribute("class")) && "cov_start_year".equals(element.getAttribute("cewe:cal"))) {
                            y.set(Integer.parseInt(element.getTextContent()));
                            // Returning false stops the visit at the first match.
                            return false;
                        }
                        return true;
                    }
                });
                // 0 is treated as not found, so a tspan holding 0 also yields null.
                if (y.get() == 0)
                    return null;

                return y.get();
            }
        });
    }

    /**
     * Runs job on each entry under the root's images folder whose path ends in .svg, in listing
     * order, and returns the first non-null result. A failed listing returns null. A failure
     * reading or parsing any one SVG logs a warning and returns null at once, so later SVGs are
     * not tried; a null result from the job just moves on to the next file.
     */
    private <E> E tryAndParse(DataSourceTransaction tx, final ParseJob<E> job) {
        Path path = Path.createChild(Path.getRoot(), "images");
        Result<List<DTO>, DSErr> list = DS.list(tx, path);
        if (list.hasErr()) {
            return null;
        }
        for (DTO image : list.get()) {
            String name = ((Id) image.get(DTId.class).get()).toPath().toString();
            if (name.endsWith(".svg")) {
                try {
                    // Any exception from loading or from the job is wrapped in IOException, so the
                    // catch below handles read and parse failures alike.
                    Result<E, DSErr> lvl1 = DS.read(tx, (Id) image.get(DTId.class).get(), new ExceptionalFunction<Result<E, DSErr>, InputStream, IOException>() {
                        @Override
                        public Result<E, DSErr> apply(InputStream inputStream) throws IOException {
                            try {
                                XMLDocument doc = XML.load(inputStream);
                                return Result.ok(job.deriveData(doc));
                            } catch (Exception e) {
                                throw new IOException(e);
                            }
                        }
                    });
                    if (!lvl1.isOk()) {
                        throw new IOException(new Err.ErrException(lvl1.getErr(), 0));
                    }
                    if (lvl1.get() != null) {
                        return lvl1.get();
                    }
                } catch (IOException e) {
                    LoggerFactory.getLogger(getClass()).warn("failed to parse svgs", e);
                    return null;
                }


            }
        }
        return null;
    }

    /**
     * Runs only when the project has no calendar properties yet, and builds them from the flat
     * legacy property list. The background colour comes from calendar_background or, failing that,
     * from the SVG CSS, and is copied into 13 entries keyed 0 through 12; for example #ffffff
     * gives 0=#ffffff up to 12=#ffffff. With neither source the background properties stay unset.
     */
    private void migrate_5_6(DataSourceTransaction tx, ProductConfiguration pc, LegacyPhotoProject project) {
        if (project.getPropertiesCalendar() == null) {
            Properties calendarProperties = new Properties();
            Property bgProp = project.getProperties().getProperty("calendar_background");
            // first try to use the legacy key
            if (bgProp != null) {
                String value = bgProp.getValue();
                List<Property> bg = new ArrayList<Property>();
                for (int i = 0; i <= 12; i++) {
                    Property property = new Property();
                    property.setKey(i + "");
                    property.setValue(value); // we use the same color for all months
                    bg.add(property);
                }
                calendarProperties.setProperties(bg);

            } else {
                // second try to read it from the css of the svg
                String color = tryAndParseColor(tx);
                if (color != null) {
                    List<Property> bg = new ArrayList<Property>();
                    for (int i = 0; i <= 12; i++) {
                        Property property = new Property();
                        property.setKey(i + "");
                        property.setValue(color); // we use the same color for all months
                        bg.add(property);
                    }
                    calendarProperties.setProperties(bg);


                }
            }
            LegacyCalendarBackground calendarBackground = new LegacyCalendarBackground();
            calendarBackground.setProperties(calendarProperties);

            LegacyPropertiesCalendar propCal = new LegacyPropertiesCalendar();
            project.setPropertiesCalendar(propCal);
            propCal.setCalendarBackground(calendarBackground);

            List<Property> allProps = new ArrayList<Property>();
            // Start year comes from the legacy property, else from the year found in the SVGs,
            // else from the current year of the default calendar, and is stored as a decimal
            // string.
            Property yearProp = project.getProperties().getProperty("calendar_start_year");
            if (yearProp == null) {
                Integer year = tryAndParseYear(tx);
                if (year == null) {
                    year = Integer.valueOf(Calendar.getInstance().get(Calendar.YEAR));
                }
                yearProp = new Property();
                yearProp.setKey("calendar_start_year");
                yearProp.setValue(year.toString());
            }
            // adapt to property position in new structure
            project.getProperties().getProperties().remove(yearProp);
            allProps.add(yearProp);

            // Start month defaults to Calendar.JANUARY, which is 0, so the stored value is "0",
            // the same 0-based numbering as the Month enum in CalendariumSettings.
            Property monthProp = project.getProperties().getProperty("calendar_start_month");
            if (monthProp == null) {
                Integer month = Integer.valueOf(Calendar.JANUARY);
                monthProp = new Property();
                monthProp.setKey("calendar_start_month");
                monthProp.setValue(month.toString());
            }
            // adapt to property position in new structure
            project.getProperties().getProperties().remove(monthProp);
            allProps.add(monthProp);

            // Holidays default to the string false.
            Property hol = project.getProperties().getProperty("calendar_holidays");
            if (hol == null) {
                hol = new Property();
                hol.setKey("calendar_holidays");
                hol.setValue("false");
            }
            // adapt to property position in new structure
            project.getProperties().getProperties().remove(hol);
            allProps.add(hol);


            // Locale defaults to the JVM default locale's toString form, for example de_DE.
            Property local = project.getProperties().getProperty("calendar_locale");
            if (local == null) {
                local = new Property();
                local.setKey("calendar_locale");
                local.setValue(Locale.getDefault().toString());
            }
            // adapt to property position in new structure
            project.getProperties().getProperties().remove(local);
            allProps.add(local);

            // The calendar list holds four entries in the order year, month, holidays, locale;
            // each was taken out of the flat legacy list above.
            Properties p = new Properties();
            p.setProperties(allProps);
            propCal.setProperties(p);

            // delete obsolete properties
            project.getProperties().getProperties().remove(bgProp);


        }
    }

}
