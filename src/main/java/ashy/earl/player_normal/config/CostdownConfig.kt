package ashy.earl.player_normal.config

/**
 * Whether this build plays a web template's costdown video (the section's costdownSourceUrl) in
 * place of its page, for boxes too weak to show web pages.
 */
object CostdownConfig {
    @JvmField
    val enabled = false
}
