/**
 * Marks the im.common.strings package with the NonNullByDefault annotation from im.common.
 */
@NonNullByDefault
package im.common.strings;

import im.common.NonNullByDefault;
