package es.i2a.cronos.model

/**
 * School course returned by the courses endpoints, with the fields the classes consultation screen
 * shows. start_date and ending_date are serialized date strings; availability is the number of
 * free places out of capacity.
 */
data class Course(
    val course_name: String,
    val schedule: String?,
    val start_date: String?,
    val ending_date: String?,
    val capacity: Int,
    val availability: Int
)
