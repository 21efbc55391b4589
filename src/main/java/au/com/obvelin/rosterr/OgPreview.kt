package au.com.obvelin.rosterr

/** A URL preview: the page's Open Graph title/description/image and site name. */
data class OgPreview(val url: String, val title: String, val description: String, val image: String, val site: String)
