/*
 * Maps a regex match to its whole matched text.
 */
package online.evtaro.app

internal object GroupStringMapper : (MatchResult) -> String {
    override fun invoke(m: MatchResult): String = m.value
}
