package app.model

/**
 * A row of the main screen's grid: a section's TitleItem or one of its ImageItems.
 */
interface ListItem
