/*
 * Keeps one shared composable lambda instance per content block, so each block is created once and
 * reused across recompositions instead of being rebuilt. Each val wraps the block of its name with
 * the suffix Content through composableLambdaInstance with a fixed key and the tracked flag false.
 * It then casts the result to the plain function shape Compose invokes. Row content takes a
 * RowScope receiver, a Composer and an Int of change flags, while standalone content takes only the
 * Composer and the Int.
 */
package de.jaltaro.app.update

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.composableLambdaInstance

object ComposableSingletonsFileScreens {
  /**
   * Every key in this object is distinct, so each wrapped block gets its own group in the
   * composition.
   */
  internal val newFolderLabel: Function3<RowScope,Composer,Int,Unit> =
      composableLambdaInstance(211165982, false ,newFolderLabelContent
      ) as Function3<RowScope,Composer,Int,Unit>

  /**
   * Row content that shows the Discord label.
   */
  internal val discordLabel: Function3<RowScope,Composer,Int,Unit> =
      composableLambdaInstance(-753843627, false ,discordLabelContent
      ) as Function3<RowScope,Composer,Int,Unit>

  /**
   * Row content that shows the Aktualisieren label.
   */
  internal val refreshLabel: Function3<RowScope,Composer,Int,Unit> =
      composableLambdaInstance(471822166, false ,refreshLabelContent) as Function3<RowScope,Composer,Int,Unit>

  internal val createLabel: Function3<RowScope,Composer,Int,Unit> =
      composableLambdaInstance(-1590600323, false ,createLabelContent) as Function3<RowScope,Composer,Int,Unit>

  internal val cancelFolderLabel: Function3<RowScope,Composer,Int,Unit> =
      composableLambdaInstance(630346171, false ,cancelFolderLabelContent) as Function3<RowScope,Composer,Int,Unit>

  /**
   * Function2 entries have no receiver, so they fit content slots that are not scoped to a row.
   */
  internal val createFolderTitle: Function2<Composer,Int,Unit> = composableLambdaInstance(-271591466, false
      ,createFolderTitleContent) as Function2<Composer,Int,Unit>

  internal val folderNameLabel: Function2<Composer,Int,Unit> = composableLambdaInstance(-878518939, false
      ,folderNameLabelContent) as Function2<Composer,Int,Unit>

  internal val undoLabel: Function3<RowScope,Composer,Int,Unit> =
      composableLambdaInstance(501199694, false ,undoLabelContent) as Function3<RowScope,Composer,Int,Unit>

  internal val movedToTrashLabel: Function3<RowScope,Composer,Int,Unit> =
      composableLambdaInstance(2110856479, false ,movedToTrashLabelContent) as Function3<RowScope,Composer,Int,Unit>

  internal val moreActionsIcon: Function2<Composer,Int,Unit> = composableLambdaInstance(2091351431, false
      ,moreActionsIconContent) as Function2<Composer,Int,Unit>

  internal val shareLinksLabel: Function2<Composer,Int,Unit> = composableLambdaInstance(-1003911874, false
      ,shareLinksLabelContent) as Function2<Composer,Int,Unit>

  internal val versionsLabel: Function2<Composer,Int,Unit> = composableLambdaInstance(218734434, false
      ,versionsLabelContent) as Function2<Composer,Int,Unit>

  internal val trashLabel: Function2<Composer,Int,Unit> = composableLambdaInstance(-2014577921, false
      ,trashLabelContent) as Function2<Composer,Int,Unit>

  internal val trashConfirmLabel: Function3<RowScope,Composer,Int,Unit> =
      composableLambdaInstance(229761532, false ,trashConfirmLabelContent
      ) as Function3<RowScope,Composer,Int,Unit>

  internal val cancelTrashLabel: Function3<RowScope,Composer,Int,Unit> =
      composableLambdaInstance(299409406, false ,cancelTrashLabelContent
      ) as Function3<RowScope,Composer,Int,Unit>
}
