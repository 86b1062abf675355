-- Product data of the app: the article database that CWResourcesFactory builds at the first start
-- (and whenever this script changes). Articles are listed here with their categories, covers and
-- papers; names and prices come from the XTCI order server's price list (xtci_blobs_* tables,
-- filled by the XTCI data update).
-- The app ships no font files (table fonts stays empty): texts use the platform's fonts. The
-- downloadable content it ships (dlc_content) is one design style for the photo books; its files
-- and those of the calendar design styles (styles) are listed in dlc_files, lie beside this script
-- under dlc/<type in lower case>/<id>/ and are put into the resource store when the database is
-- built.
-- Category ids are those of de.brilaro.cewe.resources.ArticleCategory:
--   1 Photobook, 3 Calendar, 5 Card, 7 GreetingCard, 15 Photoprint, 16 PrintCreative,
--   18 NormalPrint, 19 GlossyPrint, 25 P10er, 27 P13er, 32 Landscape, 33 Portrait, 34 Quadratic,
--   35 Photoscreen, 37 Photoscreen2to3, 45 Poster, 46 Poster2to3

CREATE TABLE production_definitions (articleId INT PRIMARY KEY, typeId VARCHAR(64) NOT NULL);
CREATE TABLE article_categories (articleId INT NOT NULL, categoryId INT NOT NULL, PRIMARY KEY (articleId, categoryId));
CREATE TABLE article_covers (id INT PRIMARY KEY, type VARCHAR(32) NOT NULL);
CREATE TABLE article_papers (id INT PRIMARY KEY, type VARCHAR(64) NOT NULL);
CREATE TABLE addon_categories (id INT PRIMARY KEY, name VARCHAR(64) NOT NULL);
CREATE TABLE article_addon (articleId INT NOT NULL, addonId INT NOT NULL);
CREATE TABLE xtci_blobs_article (id INT PRIMARY KEY, xmldata VARCHAR(1024));
CREATE TABLE xtci_blobs_addon (id INT PRIMARY KEY, xmldata VARCHAR(1024));
CREATE TABLE xtci_blobs_transfer (id INT PRIMARY KEY, xmldata VARCHAR(1024));
CREATE TABLE xtci_blobs_responses (name VARCHAR(64) PRIMARY KEY, xmldata VARCHAR(1024), lastUpdated DATE);
CREATE TABLE properties (key VARCHAR(255) PRIMARY KEY, value VARCHAR(4096));
CREATE TABLE logo_blobs (keyaccount INT, logotype INT, name VARCHAR(255), lastupdated BIGINT);
CREATE TABLE styles (id VARCHAR(128) PRIMARY KEY, articleCategory INT, xmldata VARCHAR(1024));
CREATE TABLE layouts (id VARCHAR(128) PRIMARY KEY, imageAreas INT);
CREATE TABLE layouts_filter (idLayout VARCHAR(128) NOT NULL, field INT NOT NULL, value VARCHAR(128));
CREATE TABLE fonts (family VARCHAR(128) NOT NULL, weight INT NOT NULL, slant INT NOT NULL, path VARCHAR(255) NOT NULL);
CREATE TABLE dlc_content (type VARCHAR(32) NOT NULL, id VARCHAR(128) NOT NULL, isDefault BOOLEAN NOT NULL);
CREATE TABLE keyaccount_groups (groupName VARCHAR(64) NOT NULL, country VARCHAR(8) NOT NULL, language VARCHAR(8) NOT NULL, keyaccount INT NOT NULL, generic BOOLEAN NOT NULL);
-- construction manuals: an article's cut format (a photo book's single page) and bleed in tenths of
-- a millimetre, and the density in DPI below which an image prints in low quality
CREATE TABLE construction_manuals (articleId INT PRIMARY KEY, width INT NOT NULL, height INT NOT NULL, bleed INT NOT NULL, yellowDensity INT NOT NULL);
-- photo books: spine width without pages and per single page (tenths of a millimetre), images per page
CREATE TABLE construction_manuals_book (articleId INT PRIMARY KEY, spineBase INT NOT NULL, spinePerPage DOUBLE NOT NULL, defaultImages REAL NOT NULL, maxImages REAL NOT NULL);
-- plain background colours of the editors (#RRGGBB)
CREATE TABLE background_colors (position INT PRIMARY KEY, rgb VARCHAR(7) NOT NULL);
-- card designs of an article and the font families their texts use (content comes as DLC)
CREATE TABLE designs (id VARCHAR(128) PRIMARY KEY, articleId INT NOT NULL, position INT NOT NULL);
CREATE TABLE design_fonts (designId VARCHAR(128) NOT NULL, family VARCHAR(128) NOT NULL);
-- the files shipped into the resource store: those of the downloadable content (a design style's
-- file preview.png is its preview) and those of the calendar design styles
CREATE TABLE dlc_files (type VARCHAR(32) NOT NULL, id VARCHAR(128) NOT NULL, name VARCHAR(255) NOT NULL);
-- the articles a shipped design style is made for
CREATE TABLE design_style_articles (styleId VARCHAR(128) NOT NULL, articleId INT NOT NULL, PRIMARY KEY (styleId, articleId));

-- photo books
INSERT INTO production_definitions VALUES (1001, 'PB_A4_PORTRAIT_HC'), (1002, 'PB_A4_LANDSCAPE_SC'), (1003, 'PB_30X30_HC');
INSERT INTO article_categories VALUES (1001, 1), (1001, 33), (1002, 1), (1002, 32), (1003, 1), (1003, 34);
INSERT INTO article_covers VALUES (1001, 'hardcover'), (1002, 'softcover'), (1003, 'hardcover');
INSERT INTO article_papers VALUES (1001, 'BookPrintMatt'), (1002, 'BookPrintGlossy'), (1003, 'BookPhotopaperGlossy');
INSERT INTO construction_manuals VALUES (1001, 2100, 2970, 30, 150), (1002, 2970, 2100, 30, 150), (1003, 3000, 3000, 30, 150);
INSERT INTO construction_manuals_book VALUES (1001, 60, 0.5, 2.5, 6), (1002, 40, 0.5, 2.5, 6), (1003, 60, 1.0, 3, 8);
-- the design style of the photo books: white pages, photos only
INSERT INTO dlc_content VALUES ('DESIGN_STYLE', 'plain', TRUE);
INSERT INTO dlc_files VALUES ('DESIGN_STYLE', 'plain', 'style.xml'), ('DESIGN_STYLE', 'plain', 'preview.png');
INSERT INTO design_style_articles VALUES ('plain', 1001), ('plain', 1002), ('plain', 1003);

-- photo prints and creative prints
INSERT INTO production_definitions VALUES (2001, 'PRINT_10X15_GLOSSY'), (2002, 'PRINT_13X18_MATT'), (2003, 'PRINT_10X10_GLOSSY'), (2101, 'PRINT_CREATIVE_10X15');
INSERT INTO article_categories VALUES (2001, 15), (2001, 19), (2001, 25), (2002, 15), (2002, 18), (2002, 27), (2003, 15), (2003, 19), (2003, 25), (2101, 16), (2101, 25);
INSERT INTO construction_manuals VALUES (2001, 1500, 1000, 0, 150), (2002, 1800, 1300, 0, 150), (2003, 1000, 1000, 0, 150), (2101, 1000, 1500, 0, 150);

-- wall art: photo screens and posters
INSERT INTO production_definitions VALUES (3001, 'CANVAS_30X20'), (3002, 'ACRYLIC_60X40'), (3101, 'POSTER_50X70');
INSERT INTO article_categories VALUES (3001, 35), (3001, 37), (3002, 35), (3002, 37), (3101, 45), (3101, 46);
INSERT INTO construction_manuals VALUES (3001, 3000, 2000, 20, 100), (3002, 6000, 4000, 20, 100), (3101, 5000, 7000, 20, 100);

-- greeting cards
INSERT INTO production_definitions VALUES (4001, 'GREETINGCARD_FOLDED'), (4002, 'GREETINGCARD_SQUARE');
INSERT INTO article_categories VALUES (4001, 7), (4002, 7);
INSERT INTO construction_manuals VALUES (4001, 1480, 2100, 20, 150), (4002, 1450, 1450, 20, 150);

-- postcards
INSERT INTO production_definitions VALUES (5001, 'POSTCARD_A6'), (5002, 'POSTCARD_SQUARE');
INSERT INTO article_categories VALUES (5001, 5), (5001, 14), (5002, 5), (5002, 14);
INSERT INTO construction_manuals VALUES (5001, 1480, 1050, 20, 150), (5002, 1400, 1400, 20, 150);

-- calendars
INSERT INTO production_definitions VALUES (6001, 'CALENDAR_WALL_A4'), (6002, 'CALENDAR_DESK');
INSERT INTO article_categories VALUES (6001, 3), (6001, 33), (6002, 3), (6002, 32);
INSERT INTO construction_manuals VALUES (6001, 2100, 2970, 30, 150), (6002, 2100, 1000, 30, 150);
-- the design style of the calendars: white pages, black text (xmldata: its file in the resource store)
INSERT INTO styles VALUES ('calendar_plain', 3, '/dlc/design_style/calendar_plain/calendar.xml');
INSERT INTO dlc_files VALUES ('DESIGN_STYLE', 'calendar_plain', 'calendar.xml');

-- background colours: white, greys, black and a colour circle
INSERT INTO background_colors VALUES (1, '#FFFFFF'), (2, '#C0C0C0'), (3, '#808080'), (4, '#404040'), (5, '#000000'),
  (6, '#E53935'), (7, '#FB8C00'), (8, '#FDD835'), (9, '#43A047'), (10, '#00897B'), (11, '#1E88E5'), (12, '#3949AB'), (13, '#8E24AA'), (14, '#D81B60');

-- additional pages of the photo books
INSERT INTO addon_categories VALUES (8101, 'AdditionalPages2');

-- keyaccount groups: the keyaccount that serves a country; a generic one is the parent of the shops
-- the user chooses from. The build's group (res/raw/customizations.xml) has a single shop.
INSERT INTO keyaccount_groups VALUES ('multicustomer', 'DE', 'de', 1000, TRUE), ('multicustomer', 'FR', 'fr', 1002, TRUE),
  ('leclerc', 'FR', 'fr', 1003, FALSE);

-- the development screen's test book (UIS_Development: article 8068 with design style 125105)
INSERT INTO production_definitions VALUES (8068, 'PB_TEST_21X21_HC');
INSERT INTO article_categories VALUES (8068, 34);
INSERT INTO article_covers VALUES (8068, 'hardcover');
INSERT INTO article_papers VALUES (8068, 'BookPrintMatt');
INSERT INTO construction_manuals VALUES (8068, 2100, 2100, 30, 150);
INSERT INTO construction_manuals_book VALUES (8068, 60, 0.5, 2.5, 6);
INSERT INTO dlc_content VALUES ('DESIGN_STYLE', '125105', TRUE);
INSERT INTO dlc_files VALUES ('DESIGN_STYLE', '125105', 'style.xml'), ('DESIGN_STYLE', '125105', 'preview.png');
INSERT INTO design_style_articles VALUES ('125105', 8068);

-- page layouts (image and text areas) of the single-page products: the layout files lie beside this
-- script under layouts/<id>.xml; layouts_filter gives each layout its filter values (field: the id of
-- de.brilaro.cewe.resources.layout.FilterEnum, 11 = article category). A new page gets the first
-- layout of its article's categories (ordered by image areas, then id).
INSERT INTO layouts VALUES ('photo1_caption', 1), ('photo1_only', 1), ('photo2_caption', 2), ('photo2_only', 2);
INSERT INTO layouts_filter SELECT l.id, 11, c.value FROM layouts AS l CROSS JOIN
  (VALUES ('4'), ('5'), ('7'), ('16'), ('35'), ('45'), ('62'), ('63'), ('64'), ('65')) AS c(value);

-- the articles that the development screen creates (UIS_Development): postcard, calendar, greeting
-- cards, poster, photoscreen, advent calendar and wall decorations (30x90 acrylic glass print and
-- the AluDibond, hard foam and self-adhesive prints of wall art)
INSERT INTO production_definitions VALUES (8838, 'POSTCARD_A6_DEV'), (9286, 'CALENDAR_WALL_A3'), (9101, 'GREETINGCARD_DESIGN'),
  (7235, 'GREETINGCARD_BLANK'), (7074, 'POSTER_30X90'), (9082, 'CANVAS_60X40'), (7723, 'ADVENTCALENDAR_A3'),
  (8192, 'WALLDECO_ACRYLIC_30X90'), (8193, 'WALLDECO_ALUDIBOND_60X40'), (8194, 'WALLDECO_HARDFOAM_60X40'), (8195, 'WALLDECO_SELFADHESIVE_60X40');
INSERT INTO article_categories VALUES (8838, 5), (8838, 14), (9286, 3), (9286, 33), (9101, 7), (7235, 7), (7074, 45), (7074, 48), (9082, 35), (9082, 37),
  (7723, 4), (7723, 32), (8192, 62), (8192, 55), (8193, 64), (8193, 50), (8194, 63), (8194, 50), (8195, 65), (8195, 50);
INSERT INTO construction_manuals VALUES (8838, 1480, 1050, 20, 150), (9286, 2970, 4200, 30, 150), (9101, 1480, 2100, 20, 150),
  (7235, 1480, 2100, 20, 150), (7074, 9000, 3000, 20, 100), (9082, 6000, 4000, 20, 100), (7723, 4200, 2970, 20, 150),
  (8192, 9000, 3000, 20, 100), (8193, 6000, 4000, 20, 100), (8194, 6000, 4000, 20, 100), (8195, 6000, 4000, 20, 100);

-- instant prints: printed on site at a store's photo machine (shipping group 23 of the order server)
INSERT INTO production_definitions VALUES (7101, 'INSTANT_PRINT_10X15'), (7102, 'INSTANT_PRINT_13X18');
INSERT INTO article_categories VALUES (7101, 17), (7102, 17);
INSERT INTO construction_manuals VALUES (7101, 1500, 1000, 0, 150), (7102, 1800, 1300, 0, 150);

-- the templates of the plain calendar style: the month grid, the cover, the month page
INSERT INTO dlc_files VALUES ('DESIGN_STYLE', 'calendar_plain', 'calendarium0.svg'), ('DESIGN_STYLE', 'calendar_plain', 'calendarium1.svg'),
  ('DESIGN_STYLE', 'calendar_plain', 'normalpage.svg');
-- the calendar design that the development screen's calendar names (UIS_Development): the plain style, listed for no category
INSERT INTO styles VALUES ('dein superkalenderjahr', NULL, '/dlc/design_style/calendar_plain/calendar.xml');
-- the page layout of the calendars (category 3): a photo above the month grid
INSERT INTO layouts VALUES ('calendar_photo1', 1);
INSERT INTO layouts_filter VALUES ('calendar_photo1', 11, '3');


-- ordering details shipped with the product data, read before the order server's update replaces them: the photo
-- cloud's service entry (the file lies beside the script, installed into the resource store where the row points)
INSERT INTO xtci_blobs_responses VALUES ('orderdetails', '/cw/xtci_blobs_responses/orderdetails', NULL);
