package com.talrevo.trafficsigns

import android.app.Activity

/** A plain screen: it opens and shows its title (its label in the manifest). */
class PitanjaActivity : Activity()
