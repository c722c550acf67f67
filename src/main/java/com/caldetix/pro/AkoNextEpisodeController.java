/*
 * Holds no state and cannot be instantiated; it declares only a private constructor.
 */
package com.caldetix.pro;

public final class AkoNextEpisodeController {
   private AkoNextEpisodeController() {
   }
}
