/*
 * Makes the left pending row listen in the view model's source locale; the locale is null until a
 * view model is bound.
 */
package conversation

import databinding.LeftSayingBinding

/** The left side's pending row: RightSayingHolder's twin, listening in the source language. */
class LeftSayingHolder(binding: LeftSayingBinding) : RightSayingHolder(binding) {
    override fun listenLocale() = binding.viewModel?.sourceLocale
}
