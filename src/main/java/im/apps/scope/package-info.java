/**
 * Applies the project's NonNullByDefault annotation to the whole package.
 */
@NonNullByDefault
package im.apps.scope;

import im.common.NonNullByDefault;
