/**
 * Declares the module, which needs JavaFX controls and media, and exports the uk.co.alrevel
 * package.
 */
module uk.co.alrevel {
    requires javafx.controls;
    requires javafx.media;
    requires transitive javafx.graphics;
    exports uk.co.alrevel;
}
