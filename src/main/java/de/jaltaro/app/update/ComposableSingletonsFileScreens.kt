/*
 * Keeps one shared composable lambda instance per content block, so each block is created once and
 * reused across recompositions instead of being rebuilt. Each val wraps a FileScreensLambda block
 * through composableLambdaInstance with a fixed key and the tracked flag false. It then casts the
 * result to the plain function shape Compose invokes. Row content takes a RowScope receiver, a
 * Composer and an Int of change flags, while standalone content takes only the Composer and the
 * Int.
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
  internal val lambda_1: Function3<RowScope,Composer,Int,Unit> =
      composableLambdaInstance(211165982, false ,FileScreensLambda1
      ) as Function3<RowScope,Composer,Int,Unit>

  /**
   * Row content that shows the Discord label.
   */
  internal val lambda_2: Function3<RowScope,Composer,Int,Unit> =
      composableLambdaInstance(-753843627, false ,FileScreensLambda8
      ) as Function3<RowScope,Composer,Int,Unit>

  /**
   * Row content that shows the Aktualisieren label.
   */
  internal val lambda_3: Function3<RowScope,Composer,Int,Unit> =
      composableLambdaInstance(471822166, false ,FileScreensLambda9) as Function3<RowScope,Composer,Int,Unit>

  internal val lambda_4: Function3<RowScope,Composer,Int,Unit> =
      composableLambdaInstance(-1590600323, false ,FileScreensLambda10) as Function3<RowScope,Composer,Int,Unit>

  internal val lambda_5: Function3<RowScope,Composer,Int,Unit> =
      composableLambdaInstance(630346171, false ,FileScreensLambda11) as Function3<RowScope,Composer,Int,Unit>

  /**
   * Function2 entries have no receiver, so they fit content slots that are not scoped to a row.
   */
  internal val lambda_6: Function2<Composer,Int,Unit> = composableLambdaInstance(-271591466, false
      ,FileScreensLambda12) as Function2<Composer,Int,Unit>

  internal val lambda_7: Function2<Composer,Int,Unit> = composableLambdaInstance(-878518939, false
      ,FileScreensLambda13) as Function2<Composer,Int,Unit>

  internal val lambda_8: Function3<RowScope,Composer,Int,Unit> =
      composableLambdaInstance(501199694, false ,FileScreensLambda14) as Function3<RowScope,Composer,Int,Unit>

  internal val lambda_9: Function3<RowScope,Composer,Int,Unit> =
      composableLambdaInstance(2110856479, false ,FileScreensLambda15) as Function3<RowScope,Composer,Int,Unit>

  internal val lambda_10: Function2<Composer,Int,Unit> = composableLambdaInstance(2091351431, false
      ,FileScreensLambda2) as Function2<Composer,Int,Unit>

  internal val lambda_11: Function2<Composer,Int,Unit> = composableLambdaInstance(-1003911874, false
      ,FileScreensLambda3) as Function2<Composer,Int,Unit>

  internal val lambda_12: Function2<Composer,Int,Unit> = composableLambdaInstance(218734434, false
      ,FileScreensLambda4) as Function2<Composer,Int,Unit>

  internal val lambda_13: Function2<Composer,Int,Unit> = composableLambdaInstance(-2014577921, false
      ,FileScreensLambda5) as Function2<Composer,Int,Unit>

  internal val lambda_14: Function3<RowScope,Composer,Int,Unit> =
      composableLambdaInstance(229761532, false ,FileScreensLambda6
      ) as Function3<RowScope,Composer,Int,Unit>

  /**
   * The val numbering does not follow the block numbering, since lambda_15 wraps
   * FileScreensLambda7, so check the wrapped block rather than the index.
   */
  internal val lambda_15: Function3<RowScope,Composer,Int,Unit> =
      composableLambdaInstance(299409406, false ,FileScreensLambda7
      ) as Function3<RowScope,Composer,Int,Unit>
}
