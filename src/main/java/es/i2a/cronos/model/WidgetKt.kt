/*
 * Defines the numeric codes for widget kinds, alert colour styles, collection layouts, icon shapes
 * and card layouts, so numbers read elsewhere can be matched against named constants. Each member
 * is a top-level const val, which the JvmName annotation gathers as static fields of a class named
 * WidgetKt, so Java code writes WidgetKt.WIDGET_TYPE_ALERT. Widget, alert and collection style
 * codes are Byte, while icon styles and card layout codes are Int, so a comparison needs a value
 * of the matching type.
 */
@file:JvmName("WidgetKt")

package es.i2a.cronos.model

/**
 * Widget type codes run from 1 to 4. Calling toByte() on an Int literal is a constant expression,
 * which is what lets these be const val. A new code above 127 would wrap: 128.toByte() gives -128.
 */
const val WIDGET_TYPE_ALERT = 1.toByte()
const val WIDGET_TYPE_MENUS = 2.toByte()
const val WIDGET_TYPE_FACILITIES = 3.toByte()
const val WIDGET_TYPE_ASSOCIATED_ACCOUNTS = 4.toByte()

/**
 * Alert styles use the codes 1 through 8 with no gaps. They are Bytes like the widget types, so
 * the same number can be a widget type or an alert style, and only the field it was read from
 * tells them apart.
 */
const val ALERT_STYLE_PRIMARY = 1.toByte()
const val ALERT_STYLE_SECONDARY = 2.toByte()
const val ALERT_STYLE_SUCCESS = 3.toByte()
const val ALERT_STYLE_DANGER = 4.toByte()
const val ALERT_STYLE_WARNING = 5.toByte()
const val ALERT_STYLE_INFO = 6.toByte()
const val ALERT_STYLE_LIGHT = 7.toByte()
const val ALERT_STYLE_DARK = 8.toByte()

/**
 * Styles 1 to 4 carry HORIZONTAL in their names and 5 to 8 carry VERTICAL. For the codes shown,
 * the range 1..4 therefore separates horizontal styles from vertical ones.
 */
const val COLLECTION_STYLE_HORIZONTAL_SIZES_100x100 = 1.toByte()
const val COLLECTION_STYLE_HORIZONTAL_SIZEM_100x150 = 2.toByte()
const val COLLECTION_STYLE_HORIZONTAL_SIZEL_100x300 = 3.toByte()
const val COLLECTION_STYLE_HORIZONTAL_SIZEXL_200x300 = 4.toByte()
const val COLLECTION_STYLE_VERTICAL_SIZES_100x1of3 = 5.toByte()
const val COLLECTION_STYLE_VERTICAL_SIZEM_100x1of2 = 6.toByte()
const val COLLECTION_STYLE_VERTICAL_SIZEL_100xFULL = 7.toByte()
const val COLLECTION_STYLE_VERTICAL_SIZEXL_200xFULL = 8.toByte()

/**
 * These two icon shape codes are Int rather than Byte, so Kotlin will not compare them with a Byte
 * field without a conversion.
 */
const val COLLECTION_ICON_STYLE_SQUARE = 1
const val COLLECTION_ICON_STYLE_CIRCLE = 2

// Card layout codes: the leading digit is the size (1 = S, 2 = M, 3 = L, 4 = XL)
const val SizeS_Image2of3S_Title12N_DescriptionNA = 10751100
const val SizeS_Image2of3N_Title12S_DescriptionNA = 10711500
const val SizeS_Icon34x34S_Title12N_DescriptionNA = 10151100
const val SizeS_Icon34x34SO_Title12NO_DescriptionNA = 10161800
const val SizeS_Icon34x34N_Title12S_DescriptionNA = 10111500
const val SizeS_Icon50x50S_Title12N_DescriptionNA = 10251100
const val SizeS_Icon50x50N_Title12S_DescriptionNA = 10211500


/**
 * The size M block repeats the seven size S layouts above with Title14 in place of Title12. Each
 * code differs from its S counterpart only in the leading digit, as in 20751100 against 10751100.
 */
const val SizeM_Image2of3S_Title14N_DescriptionNA = 20751100
const val SizeM_Image2of3N_Title14S_DescriptionNA = 20711500
const val SizeM_Icon34x34S_Title14N_DescriptionNA = 20151100
const val SizeM_Icon34x34SO_Title14NO_DescriptionNA = 20161800
const val SizeM_Icon34x34N_Title14S_DescriptionNA = 20111500
const val SizeM_Icon50x50S_Title14N_DescriptionNA = 20251100
const val SizeM_Icon50x50N_Title14S_DescriptionNA = 20211500

const val SizeL_Image2of3S_Title14NO_DescriptionNA = 30751800
const val SizeL_Image2of3N_Title14S_DescriptionNA = 30711500

/**
 * No two constants in this file share a value. A new layout code has to keep this so that a value
 * read back matches exactly one constant.
 */
const val SizeXL_Image2of3S_Title16NO_DescriptionNA = 40751800
const val SizeXL_Image2of3N_Title16S_DescriptionNA = 40711500
const val SizeXL_Image2of3N_Title16S_Description12NO = 40711518
const val SizeXL_Image2of3N_Title16SO_Description12NO = 40711618
const val SizeXL_Image3of4S_Title16NO_DescriptionNA = 40851800
const val SizeXL_Image3of4N_Title16S_DescriptionNA = 40811500
const val SizeXL_Image3of4N_Title16SO_DescriptionNA = 40811600

// Images FULL
const val SizeXL_ImageFull_TitleNA_DescriptionNA = 40900000
const val SizeXL_ImageFull_Title16C_DescriptionNA = 40901900
const val SizeXL_ImageFull_Title16O_DescriptionNA = 40901700
const val SizeXL_ImageFull_Title16N_Description12SO = 40901116
const val SizeXL_ImageFull_Title16SO_Description12NO = 40901618
const val SizeXL_ImageFull_Title16S_DescriptionNA = 40901500
const val SizeXL_ImageFull_Title16N_DescriptionNA = 40901100
const val SizeXL_ImageFull_Title16SO_DescriptionNA = 40901600
const val SizeXL_ImageFull_Title16NO_DescriptionNA = 40901800
const val SizeXL_ImageFull_Title16NO_Description12SO = 40901816
const val SizeXL_ImageFull_Title16S_Description12NO = 40901518

const val SizeL_ImageFull_TitleNA_DescriptionNA = 30900000
const val SizeL_ImageFull_Title14C_DescriptionNA = 30901900
const val SizeL_ImageFull_Title14O_DescriptionNA = 30901700
const val SizeL_ImageFull_Title14N_Description12SO = 30901116
const val SizeL_ImageFull_Title14SO_Description12NO = 30901618
const val SizeL_ImageFull_Title14S_DescriptionNA = 30901500
const val SizeL_ImageFull_Title14N_DescriptionNA = 30901100
const val SizeL_ImageFull_Title14SO_DescriptionNA = 30901600
const val SizeL_ImageFull_Title14NO_DescriptionNA = 30901800
const val SizeL_ImageFull_Title14NO_Description12SO = 30901816
const val SizeL_ImageFull_Title14S_Description12NO = 30901518


/**
 * The M and S full-image groups have only the seven variants without a description. The XL and L
 * groups above add four more that carry Description12.
 */
const val SizeM_ImageFull_TitleNA_DescriptionNA = 20900000
const val SizeM_ImageFull_Title14C_DescriptionNA = 20901900
const val SizeM_ImageFull_Title14O_DescriptionNA = 20901700
const val SizeM_ImageFull_Title14N_DescriptionNA = 20901100
const val SizeM_ImageFull_Title14SO_DescriptionNA = 20901600
const val SizeM_ImageFull_Title14NO_DescriptionNA = 20901800
const val SizeM_ImageFull_Title14S_DescriptionNA = 20901500

const val SizeS_ImageFull_TitleNA_DescriptionNA = 10900000
const val SizeS_ImageFull_Title12C_DescriptionNA = 10901900
const val SizeS_ImageFull_Title12O_DescriptionNA = 10901700
const val SizeS_ImageFull_Title12N_DescriptionNA = 10901100
const val SizeS_ImageFull_Title12SO_DescriptionNA = 10901600
const val SizeS_ImageFull_Title12NO_DescriptionNA = 10901800
const val SizeS_ImageFull_Title12S_DescriptionNA = 10901500

//ICON
const val SizeS_Icon34x34NO_Title12SO_DescriptionNA = 10181600
const val SizeM_Icon34x34NO_Title14SO_DescriptionNA = 20181600

/**
 * The codes from here on mix sizes and kinds in no fixed order, so checking a new value for a
 * clash means reading every code in the file.
 */
const val SizeL_Icon76x76O_Title14NO_Description12NO = 30371818
const val SizeL_Image2of3S_Title14N_DescriptionNA = 30751100
const val SizeL_Image2of3S_Title14N_Description12SO = 30751116
const val SizeXL_Image2of3S_Title16N_DescriptionNA = 40751100
const val SizeXL_Image2of3S_Title16N_Description12SO = 40751116
const val SizeL_Image2of3N_Title14SO_DescriptionNA = 30711600
const val SizeM_Image2of3N_Title14SO_DescriptionNA = 20711600
const val SizeXL_Image2of3N_Title16SO_DescriptionNA = 40711600
const val SizeL_Image2of3S_Title14NO_Description12SO = 30751816
const val SizeM_Image2of3S_Title14NO_DescriptionNA = 20751800
const val SizeXL_Image2of3S_Title16NO_Description12SO = 40751816
const val SizeL_Image2of3N_Title14SO_Description12NO = 30711618
const val SizeL_Image2of3N_Title14S_Description12NO = 30711518
const val SizeXL_Image3of4N_Title16SO_Description12NO = 40811618
const val SizeXL_Image3of4N_Title16S_Description12NO = 40811518
const val SizeL_Image1of3O_Title14NO_Description12NO = 30571818
const val SizeXL_Image1of3O_Title16NO_Description12NO = 40571818
const val SizeL_Image1of4O_Title14NO_Description12NO = 30471818
const val SizeXL_Image1of4O_Title16NO_Description12NO = 40471818
const val SizeXL_Image3of4S_Title16N_DescriptionNA = 40851100
const val SizeXL_Image3of4S_Title16N_Description12SO = 40851116
const val SizeXL_Image3of4S_Title16NO_Description12SO = 40851816
/**
 * Differs from SizeL_Icon76x76O_Title14NO_Description12NO only in the leading digit and the title
 * size.
 */
const val SizeXL_Icon76x76O_Title16NO_Description12NO = 40371818
