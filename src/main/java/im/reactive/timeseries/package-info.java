/**
 * Treats the package's declarations as non-null unless marked otherwise.
 */
@NonNullByDefault
package im.reactive.timeseries;

import im.common.NonNullByDefault;
