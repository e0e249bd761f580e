/*
 * Each invocation returns a new CurrentLivestreamRepository built with the value 20000.
 */
package com.jalverel.helpontour

import com.jalverel.helpontour.Modules.livestream.CurrentLivestreamRepository

object CurrentLivestreamRepositoryFactory : () -> CurrentLivestreamRepository {
    override fun invoke(): CurrentLivestreamRepository {
        return CurrentLivestreamRepository(20000)
    }
}
