/*
 * Offers four navigation actions, with no arguments, out of the permission launch screen: to the
 * activity mode, location and memory permission dialogs, and to the main screen. Each method wraps
 * its own action id in a new ActionOnlyNavDirections.
 */
package ru.cytador.tca;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

public class PermissionLaunchFragmentDirections {

  /**
   * The constructor is private, so the class serves only as a holder for its static factories.
   */
  private PermissionLaunchFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionPermissionLaunchFragmentToActivityModeDialog() {
    return new ActionOnlyNavDirections(R.id.action_permissionLaunchFragment_to_activityModeDialog);
  }

  @NonNull
  public static NavDirections actionPermissionLaunchFragmentToGeoPermissionDialog() {
    return new ActionOnlyNavDirections(R.id.action_permissionLaunchFragment_to_geoPermissionDialog);
  }

  @NonNull
  public static NavDirections actionPermissionLaunchFragmentToMemoryPermissionDialog() {
    return new ActionOnlyNavDirections(R.id.action_permissionLaunchFragment_to_memoryPermissionDialog);
  }

  @NonNull
  public static NavDirections actionPermissionLaunchFragmentToMainFragment() {
    return new ActionOnlyNavDirections(R.id.action_permissionLaunchFragment_to_mainFragment);
  }
}
