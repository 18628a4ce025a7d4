/**
 * Applies the NonNullByDefault annotation to the im.reactive.tests package.
 */
@NonNullByDefault
package im.reactive.tests;

import im.common.NonNullByDefault;
