/**
* Name: $TITLE$
* $DESC$
* Model: $MODEL$
* Author: $AUTHOR$
* Tags: 
*/

experiment $TITLE$ model:$MODEL$ type: $TYPE$ {

}
