/*
 * Holds only the BootForm passed to its constructor, in a final field.
 */
package form;

/**
 * Holds the boot form that the interstitial callbacks report to.
 */
final class AdLoader {
    final BootForm form;

    AdLoader(BootForm form) {
        this.form = form;
    }
}
