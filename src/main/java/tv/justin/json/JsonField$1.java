package tv.justin.json;

/**
 * Declares no members or behaviour.
 */
class JsonField$1 {
}
