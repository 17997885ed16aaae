package app.model

data class TitleItem(val title: String, val expandable: Boolean, val expanded: Boolean = false) : ListItem {
    /**
     * -1 while expanded, which flips the caret; 1 leaves it as drawn.
     */
    val sortOrder: Float
        get() = if (expanded) -1f else 1f

    val canExpand: Boolean
        get() = expandable
}
