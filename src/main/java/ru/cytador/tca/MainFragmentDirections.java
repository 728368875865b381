/*
 * Supplies the navigation action, with no arguments, from the main screen to the permissions
 * dialog, keyed by its action resource id.
 */
package ru.cytador.tca;

import androidx.annotation.NonNull;
import androidx.navigation.ActionOnlyNavDirections;
import androidx.navigation.NavDirections;

public class MainFragmentDirections {

  private MainFragmentDirections() {
  }

  @NonNull
  public static NavDirections actionMainFragmentToPermssionsDialog() {
    return new ActionOnlyNavDirections(R.id.action_mainFragment_to_permssionsDialog);
  }
}
