package es.i2a.cronos.model

/**
 * School course returned by the courses endpoints. No screen reads any of its fields yet, so it
 * declares none; Gson skips the JSON members it does not know.
 */
class Course
