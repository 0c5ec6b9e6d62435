/*
 * Stand-in for the native core `ice_ffi`, for running the app on the JVM here.
 * The 256 recovery words: 24 of them (one byte each) make an account's recovery words.
 */
#include <string.h>
#include "ice_ffi.h"

const char *const WORDS[256] = {
    "acid", "acorn", "actor", "adapt", "admit", "adult", "agent", "alarm",
    "album", "alley", "amber", "angle", "ankle", "apple", "apron", "arena",
    "armor", "arrow", "atlas", "attic", "audio", "aunt", "autumn", "avenue",
    "bacon", "badge", "baker", "bamboo", "banana", "banner", "barley", "basil",
    "basket", "beach", "beaver", "bench", "berry", "bicycle", "bishop", "blanket",
    "blossom", "board", "bonus", "border", "bottle", "branch", "breeze", "brick",
    "bridge", "bronze", "brush", "bucket", "buffalo", "bundle", "butter", "cabin",
    "cactus", "camel", "candle", "canoe", "canvas", "canyon", "carbon", "carpet",
    "carrot", "castle", "cattle", "cedar", "cement", "cereal", "chalk", "cherry",
    "chess", "chimney", "cider", "circle", "citrus", "clay", "cliff", "clock",
    "cloud", "clover", "coast", "cobalt", "cocoa", "coffee", "comet", "copper",
    "coral", "cotton", "cousin", "coyote", "cradle", "crane", "crater", "cricket",
    "crystal", "cupboard", "curtain", "cushion", "dairy", "daisy", "desert", "diamond",
    "dinner", "dolphin", "donkey", "dragon", "drawer", "dune", "eagle", "earth",
    "echo", "eclipse", "elbow", "elder", "engine", "falcon", "feather", "fence",
    "ferry", "fiber", "fiddle", "field", "finger", "flame", "flint", "flute",
    "forest", "fossil", "fountain", "fox", "galaxy", "garden", "garlic", "gazelle",
    "ginger", "giraffe", "glacier", "globe", "glove", "goose", "granite", "grape",
    "gravel", "guitar", "hammer", "harbor", "hazel", "helmet", "heron", "hill",
    "honey", "horizon", "hornet", "island", "ivory", "jacket", "jaguar", "jasmine",
    "jelly", "jungle", "kettle", "kitten", "koala", "ladder", "lagoon", "lantern",
    "lemon", "lentil", "letter", "lily", "linen", "lizard", "lobster", "locket",
    "lotus", "lumber", "magnet", "mango", "maple", "marble", "meadow", "melon",
    "meteor", "mirror", "mitten", "monkey", "moss", "mountain", "mustard", "napkin",
    "nectar", "needle", "nest", "nickel", "noodle", "nutmeg", "oasis", "ocean",
    "olive", "onion", "orange", "orbit", "orchid", "otter", "oyster", "paddle",
    "palace", "panda", "paper", "parrot", "pebble", "pepper", "pillow", "pilot",
    "planet", "plaster", "pocket", "pony", "poppy", "potato", "prairie", "pumpkin",
    "puzzle", "quartz", "quilt", "rabbit", "radish", "raft", "rainbow", "raven",
    "ribbon", "river", "robin", "rocket", "saddle", "salmon", "sandal", "satin",
    "scarf", "season", "shadow", "shell", "silver", "sketch", "sled", "spider",
    "spinach", "spoon", "spring", "squirrel", "stable", "summit", "sunset", "swan",
};

int word_index(const char *w) {
    for (int i = 0; i < 256; i++)
        if (!strcmp(WORDS[i], w)) return i;
    return -1;
}
