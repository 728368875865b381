/*
 * Supplies the navigation action, with no arguments, from the app update screen to the permission
 * launch screen, keyed by its action resource id.
 */
package ru.cytador.tca;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

public class AppUpdateFragmentDirections {

  private AppUpdateFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionAppUpdateFragmentToPermissionLaunchFragment() {
    return new ActionOnlyNavDirections(R.id.action_appUpdateFragment_to_permissionLaunchFragment);
  }
}
